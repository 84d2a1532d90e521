/*
 * osmetrics.c: the native side of com.galletro.osmetrics.OSMetricsImpl, for Linux.
 *
 * The general calls ask uname, sysconf, gethostname, getifaddrs, getaddrinfo and /proc/uptime.
 * The object types CPU, MEMORY, FILESYSTEM, DISK and PROCESS are read from /proc and statvfs into
 * queries. A query is a list of (type, instance) elements; each collection keeps the reading before
 * it, so the formatted values are worked out from the last two collections (from boot at the first).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <time.h>
#include <signal.h>
#include <unistd.h>
#include <dirent.h>
#include <netdb.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/statvfs.h>
#include <sys/utsname.h>
#include "com_galletro_osmetrics_OSMetricsImpl.h"

#define STR(x) #x
#define XSTR(x) STR(x)

#define MAX_METRICS 7
#define VALUE_SIZE 256

enum { CPU, MEMORY, FILESYSTEM, DISK, PROCESS, TYPE_COUNT };

typedef struct
{
	const char *name;
	int rawCount;
	const char *raw[MAX_METRICS];
	int fmtCount;
	const char *fmt[MAX_METRICS];
} ObjectType;

static const ObjectType types[TYPE_COUNT] =
{
	{ "CPU", 5, { "User", "Nice", "System", "Idle", "IOWait" },
		4, { "PercentUser", "PercentSystem", "PercentIdle", "PercentIOWait" } },
	{ "MEMORY", 5, { "TotalKB", "FreeKB", "AvailableKB", "SwapTotalKB", "SwapFreeKB" },
		2, { "PercentUsed", "PercentSwapUsed" } },
	{ "FILESYSTEM", 5, { "Device", "Type", "TotalKB", "FreeKB", "AvailableKB" },
		1, { "PercentUsed" } },
	{ "DISK", 4, { "Reads", "Writes", "SectorsRead", "SectorsWritten" },
		4, { "ReadsPerSec", "WritesPerSec", "KBReadPerSec", "KBWrittenPerSec" } },
	{ "PROCESS", 7, { "Name", "State", "UserTicks", "SystemTicks", "Threads", "VirtualKB", "ResidentKB" },
		1, { "PercentCPU" } }
};

typedef struct
{
	int ok;
	double time;
	char text[MAX_METRICS][VALUE_SIZE];
	double num[MAX_METRICS];
} Reading;

typedef struct
{
	int type;
	char *instance;
	Reading cur;
	Reading prev;
} Element;

typedef struct
{
	int open;
	int count;
	Element *elements;
} Query;

static char *amsprivPath = NULL;
static Query *queries = NULL;
static int queryCount = 0;

/* ---------------------------------------------------------------- helpers */

/* Copies a Java string into buf; 0 for a null string. */
static int getString(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;

	if (s == NULL)
		return 0;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return 1;
}

/* The index of a type name, or -1. */
static int typeIndex(JNIEnv *env, jstring type)
{
	char name[64];
	int i;

	if (! getString(env, type, name, sizeof(name)))
		return -1;
	for (i = 0; i < TYPE_COUNT; i++)
		if (strcmp(types[i].name, name) == 0)
			return i;
	return -1;
}

/* Adds s to the Vector v unless v already holds it. */
static void addDistinct(JNIEnv *env, jobject v, const char *s)
{
	jclass c = (*env)->GetObjectClass(env, v);
	jmethodID contains = (*env)->GetMethodID(env, c, "contains", "(Ljava/lang/Object;)Z");
	jmethodID add = (*env)->GetMethodID(env, c, "addElement", "(Ljava/lang/Object;)V");
	jstring js = (*env)->NewStringUTF(env, s);

	if (! (*env)->CallBooleanMethod(env, v, contains, js))
		(*env)->CallVoidMethod(env, v, add, js);
	(*env)->DeleteLocalRef(env, js);
	(*env)->DeleteLocalRef(env, c);
}

static void putProperty(JNIEnv *env, jobject props, const char *key, const char *value)
{
	jclass c = (*env)->GetObjectClass(env, props);
	jmethodID set = (*env)->GetMethodID(env, c, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
	jstring k = (*env)->NewStringUTF(env, key);
	jstring v = (*env)->NewStringUTF(env, value);
	jobject old = (*env)->CallObjectMethod(env, props, set, k, v);

	(*env)->DeleteLocalRef(env, old);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, v);
	(*env)->DeleteLocalRef(env, c);
}

static jobjectArray stringArray(JNIEnv *env, const char * const *strings, int count)
{
	jobjectArray a = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i;

	for (i = 0; i < count; i++)
	{
		jstring s = (*env)->NewStringUTF(env, strings[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return a;
}

/* Splits line at blanks into at most max fields; returns their number. */
static int split(char *line, char **fields, int max)
{
	char *save = NULL;
	char *field = strtok_r(line, " \t\n", &save);
	int n = 0;

	while (field != NULL && n < max)
	{
		fields[n++] = field;
		field = strtok_r(NULL, " \t\n", &save);
	}
	return n;
}

static void setText(Reading *r, int i, const char *text)
{
	snprintf(r->text[i], VALUE_SIZE, "%s", text);
	r->num[i] = atof(text);
}

static void setNumber(Reading *r, int i, double value)
{
	snprintf(r->text[i], VALUE_SIZE, "%.0f", value);
	r->num[i] = value;
}

/* Seconds since boot. */
static double bootSeconds()
{
	struct timespec ts;

	clock_gettime(CLOCK_BOOTTIME, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static Query *findQuery(jint key)
{
	if (key < 1 || key > queryCount || ! queries[key - 1].open)
		return NULL;
	return &queries[key - 1];
}

static void freeQuery(Query *q)
{
	int i;

	for (i = 0; i < q->count; i++)
		free(q->elements[i].instance);
	free(q->elements);
	q->elements = NULL;
	q->count = 0;
	q->open = 0;
}

/* ---------------------------------------------------------------- readers */

static int readCpu(const char *instance, Reading *r)
{
	char label[64];
	char *line = NULL;
	char *fields[6];
	size_t size = 0;
	int i, ok = 0;
	FILE *f;

	if (strcmp(instance, "CPU_ALL") == 0)
		strcpy(label, "cpu");
	else if (strncmp(instance, "CPU_", 4) == 0)
		snprintf(label, sizeof(label), "cpu%s", instance + 4);
	else
		return 0;
	if ((f = fopen("/proc/stat", "r")) == NULL)
		return 0;
	while (! ok && getline(&line, &size, f) > 0)
	{
		if (split(line, fields, 6) == 6 && strcmp(fields[0], label) == 0)
		{
			for (i = 0; i < 5; i++)
				setText(r, i, fields[i + 1]);
			ok = 1;
		}
	}
	free(line);
	fclose(f);
	return ok;
}

static int readMemory(const char *instance, Reading *r)
{
	static const char *names[5] = { "MemTotal:", "MemFree:", "MemAvailable:", "SwapTotal:", "SwapFree:" };
	char *line = NULL;
	char *fields[2];
	size_t size = 0;
	int i, found = 0;
	FILE *f;

	if (strcmp(instance, "MEMORY") != 0 || (f = fopen("/proc/meminfo", "r")) == NULL)
		return 0;
	while (getline(&line, &size, f) > 0)
	{
		if (split(line, fields, 2) < 2)
			continue;
		for (i = 0; i < 5; i++)
		{
			if (strcmp(fields[0], names[i]) == 0)
			{
				setText(r, i, fields[1]);
				found++;
			}
		}
	}
	free(line);
	fclose(f);
	return found == 5;
}

static int readFilesystem(const char *instance, Reading *r)
{
	char *line = NULL;
	char *fields[3];
	size_t size = 0;
	int found = 0;
	struct statvfs vfs;
	FILE *f;

	if ((f = fopen("/proc/mounts", "r")) == NULL)
		return 0;
	// the last entry for a mount point is the one mounted on top
	while (getline(&line, &size, f) > 0)
	{
		if (split(line, fields, 3) == 3 && strcmp(fields[1], instance) == 0)
		{
			setText(r, 0, fields[0]);
			setText(r, 1, fields[2]);
			found = 1;
		}
	}
	free(line);
	fclose(f);
	if (! found || statvfs(instance, &vfs) != 0)
		return 0;
	setNumber(r, 2, (double)vfs.f_blocks * vfs.f_frsize / 1024);
	setNumber(r, 3, (double)vfs.f_bfree * vfs.f_frsize / 1024);
	setNumber(r, 4, (double)vfs.f_bavail * vfs.f_frsize / 1024);
	return 1;
}

static int readDisk(const char *instance, Reading *r)
{
	char *line = NULL;
	char *fields[10];
	size_t size = 0;
	int ok = 0;
	FILE *f;

	if ((f = fopen("/proc/diskstats", "r")) == NULL)
		return 0;
	while (! ok && getline(&line, &size, f) > 0)
	{
		if (split(line, fields, 10) == 10 && strcmp(fields[2], instance) == 0)
		{
			setText(r, 0, fields[3]);
			setText(r, 1, fields[7]);
			setText(r, 2, fields[5]);
			setText(r, 3, fields[9]);
			ok = 1;
		}
	}
	free(line);
	fclose(f);
	return ok;
}

static int readProcess(const char *instance, Reading *r)
{
	char path[128];
	char *line = NULL;
	char *fields[18];
	char *open, *close;
	size_t size = 0;
	unsigned long pages, resident;
	int ok = 0;
	FILE *f;

	snprintf(path, sizeof(path), "/proc/%s/stat", instance);
	if ((f = fopen(path, "r")) == NULL)
		return 0;
	if (getline(&line, &size, f) > 0 && (open = strchr(line, '(')) != NULL && (close = strrchr(line, ')')) != NULL)
	{
		// the name sits in parentheses and may hold blanks; the fields after it start at the state
		*close = '\0';
		setText(r, 0, open + 1);
		if (split(close + 1, fields, 18) == 18)
		{
			setText(r, 1, fields[0]);
			setText(r, 2, fields[11]);
			setText(r, 3, fields[12]);
			setText(r, 4, fields[17]);
			ok = 1;
		}
	}
	free(line);
	fclose(f);
	snprintf(path, sizeof(path), "/proc/%s/statm", instance);
	if (! ok || (f = fopen(path, "r")) == NULL)
		return 0;
	ok = fscanf(f, "%lu %lu", &pages, &resident) == 2;
	fclose(f);
	if (ok)
	{
		setNumber(r, 5, (double)pages * sysconf(_SC_PAGESIZE) / 1024);
		setNumber(r, 6, (double)resident * sysconf(_SC_PAGESIZE) / 1024);
	}
	return ok;
}

static int readElement(Element *e)
{
	const char *instance = e->instance;
	Reading *r = &e->cur;

	switch (e->type)
	{
		case CPU:
			return readCpu(instance, r);
		case MEMORY:
			return readMemory(instance, r);
		case FILESYSTEM:
			return readFilesystem(instance, r);
		case DISK:
			return readDisk(instance, r);
		default:
			return readProcess(instance, r);
	}
}

static double percent(double part, double whole)
{
	return whole > 0 ? 100 * part / whole : 0;
}

static double rate(double count, double seconds)
{
	return seconds > 0 ? count / seconds : 0;
}

/* Works out the formatted values of an element from its last two readings. */
static void formatElement(Element *e, double *values)
{
	Reading *c = &e->cur;
	double before[MAX_METRICS] = { 0 };
	double d[MAX_METRICS];
	double dt, total;
	int i;

	if (e->prev.ok)
		memcpy(before, e->prev.num, sizeof(before));
	dt = c->time - (e->prev.ok ? e->prev.time : 0);
	for (i = 0; i < MAX_METRICS; i++)
		d[i] = c->num[i] > before[i] ? c->num[i] - before[i] : 0;
	switch (e->type)
	{
		case CPU:
			total = d[0] + d[1] + d[2] + d[3] + d[4];
			values[0] = percent(d[0], total);
			values[1] = percent(d[2], total);
			values[2] = percent(d[3], total);
			values[3] = percent(d[4], total);
			break;
		case MEMORY:
			values[0] = percent(c->num[0] - c->num[2], c->num[0]);
			values[1] = percent(c->num[3] - c->num[4], c->num[3]);
			break;
		case FILESYSTEM:
			values[0] = percent(c->num[2] - c->num[3], c->num[2]);
			break;
		case DISK:
			// sectors are 512 bytes
			values[0] = rate(d[0], dt);
			values[1] = rate(d[1], dt);
			values[2] = rate(d[2] / 2, dt);
			values[3] = rate(d[3] / 2, dt);
			break;
		default:
			values[0] = percent(rate((d[2] + d[3]) / sysconf(_SC_CLK_TCK), dt), 1);
	}
}

/* Fills props with the raw, or the formatted, values of every element read by the last collection. */
static jboolean fillProperties(JNIEnv *env, jint queryKey, jobject props, int formatted)
{
	Query *q = findQuery(queryKey);
	char key[VALUE_SIZE * 2];
	char value[64];
	double values[MAX_METRICS];
	int i, j;

	if (q == NULL)
		return JNI_FALSE;
	for (i = 0; i < q->count; i++)
	{
		Element *e = &q->elements[i];
		const ObjectType *t = &types[e->type];

		if (! e->cur.ok)
			continue;
		if (formatted)
			formatElement(e, values);
		for (j = 0; j < (formatted ? t->fmtCount : t->rawCount); j++)
		{
			snprintf(key, sizeof(key), "%s.%s.%s", t->name, e->instance, formatted ? t->fmt[j] : t->raw[j]);
			if (formatted)
				snprintf(value, sizeof(value), "%.2f", values[j]);
			putProperty(env, props, key, formatted ? value : e->cur.text[j]);
		}
	}
	return JNI_TRUE;
}

static jboolean addElement(JNIEnv *env, jint queryKey, int type, jstring instance)
{
	Query *q = findQuery(queryKey);
	char name[1024];
	Element *e;

	if (q == NULL || type < 0 || ! getString(env, instance, name, sizeof(name)))
		return JNI_FALSE;
	q->elements = realloc(q->elements, (q->count + 1) * sizeof(Element));
	e = &q->elements[q->count++];
	memset(e, 0, sizeof(Element));
	e->type = type;
	e->instance = strdup(name);
	return JNI_TRUE;
}

static jboolean removeElement(JNIEnv *env, jint queryKey, int type, jstring instance)
{
	Query *q = findQuery(queryKey);
	char name[1024];
	int i;

	if (q == NULL || ! getString(env, instance, name, sizeof(name)))
		return JNI_FALSE;
	for (i = 0; i < q->count; i++)
	{
		if (q->elements[i].type == type && strcmp(q->elements[i].instance, name) == 0)
		{
			free(q->elements[i].instance);
			memmove(&q->elements[i], &q->elements[i + 1], (q->count - i - 1) * sizeof(Element));
			q->count--;
			return JNI_TRUE;
		}
	}
	return JNI_FALSE;
}

/* Adds the address in sa to v as text. */
static void addAddress(JNIEnv *env, jobject v, struct sockaddr *sa)
{
	char text[INET6_ADDRSTRLEN];
	void *address;

	if (sa == NULL || (sa->sa_family != AF_INET && sa->sa_family != AF_INET6))
		return;
	if (sa->sa_family == AF_INET)
		address = &((struct sockaddr_in *)sa)->sin_addr;
	else
		address = &((struct sockaddr_in6 *)sa)->sin6_addr;
	if (inet_ntop(sa->sa_family, address, text, sizeof(text)) != NULL)
		addDistinct(env, v, text);
}

/* ---------------------------------------------------------------- general calls */

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniInitLibrary
	(JNIEnv *env, jobject self, jstring amsprivLocation)
{
	char path[4096];

	free(amsprivPath);
	amsprivPath = getString(env, amsprivLocation, path, sizeof(path)) ? strdup(path) : NULL;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniCloseLibrary
	(JNIEnv *env, jobject self)
{
	int i;

	for (i = 0; i < queryCount; i++)
		freeQuery(&queries[i]);
	free(queries);
	queries = NULL;
	queryCount = 0;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetHostName
	(JNIEnv *env, jobject self)
{
	char name[256] = "";

	gethostname(name, sizeof(name) - 1);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetOSName
	(JNIEnv *env, jobject self)
{
	struct utsname u;

	return (*env)->NewStringUTF(env, uname(&u) == 0 ? u.sysname : "");
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetOSVersion
	(JNIEnv *env, jobject self)
{
	struct utsname u;

	return (*env)->NewStringUTF(env, uname(&u) == 0 ? u.release : "");
}

JNIEXPORT jstring JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetOSMetricsVersion
	(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, XSTR(OSMETRICS_VERSION));
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetNumberOfProcessors
	(JNIEnv *env, jobject self)
{
	return sysconf(_SC_NPROCESSORS_ONLN);
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetMemoryPageSize
	(JNIEnv *env, jobject self)
{
	return sysconf(_SC_PAGESIZE);
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetUpTime
	(JNIEnv *env, jobject self)
{
	double seconds = 0;
	FILE *f = fopen("/proc/uptime", "r");

	if (f != NULL)
	{
		if (fscanf(f, "%lf", &seconds) != 1)
			seconds = 0;
		fclose(f);
	}
	return (jlong)seconds;
}

JNIEXPORT jlong JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetCurrentTime
	(JNIEnv *env, jobject self)
{
	return time(NULL);
}

JNIEXPORT void JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetIPAddressStrings
	(JNIEnv *env, jobject self, jobject v, jstring hostName)
{
	char name[1024];
	struct ifaddrs *interfaces, *i;
	struct addrinfo *addresses, *a;

	if (! getString(env, hostName, name, sizeof(name)))
	{
		// the addresses of this machine's interfaces, loopback left out
		if (getifaddrs(&interfaces) != 0)
			return;
		for (i = interfaces; i != NULL; i = i->ifa_next)
			if (! (i->ifa_flags & IFF_LOOPBACK))
				addAddress(env, v, i->ifa_addr);
		freeifaddrs(interfaces);
		return;
	}
	if (getaddrinfo(name, NULL, NULL, &addresses) != 0)
		return;
	for (a = addresses; a != NULL; a = a->ai_next)
		addAddress(env, v, a->ai_addr);
	freeaddrinfo(addresses);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniKillProcessInstance
	(JNIEnv *env, jobject self, jstring pid)
{
	char text[64];
	char *end;
	long n;

	if (! getString(env, pid, text, sizeof(text)))
		return JNI_FALSE;
	n = strtol(text, &end, 10);
	if (end == text || *end != '\0' || n <= 0)
		return JNI_FALSE;
	return kill((pid_t)n, SIGKILL) == 0;
}

/* ---------------------------------------------------------------- objects */

JNIEXPORT void JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetObjectTypes
	(JNIEnv *env, jobject self, jobject objects)
{
	int i;

	for (i = 0; i < TYPE_COUNT; i++)
		addDistinct(env, objects, types[i].name);
}

JNIEXPORT void JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetObjectInstances
	(JNIEnv *env, jobject self, jstring objectType, jobject instances, jboolean raise_exception)
{
	char *line = NULL;
	char *fields[3];
	char name[64];
	size_t size = 0;
	struct statvfs vfs;
	struct dirent *entry;
	DIR *dir;
	FILE *f;

	switch (typeIndex(env, objectType))
	{
		case CPU:
			addDistinct(env, instances, "CPU_ALL");
			if ((f = fopen("/proc/stat", "r")) == NULL)
				break;
			while (getline(&line, &size, f) > 0)
			{
				if (strncmp(line, "cpu", 3) == 0 && isdigit((unsigned char)line[3]) && split(line, fields, 1) == 1)
				{
					snprintf(name, sizeof(name), "CPU_%s", fields[0] + 3);
					addDistinct(env, instances, name);
				}
			}
			fclose(f);
			break;
		case MEMORY:
			addDistinct(env, instances, "MEMORY");
			break;
		case FILESYSTEM:
			if ((f = fopen("/proc/mounts", "r")) == NULL)
				break;
			while (getline(&line, &size, f) > 0)
				if (split(line, fields, 2) == 2 && statvfs(fields[1], &vfs) == 0 && vfs.f_blocks > 0)
					addDistinct(env, instances, fields[1]);
			fclose(f);
			break;
		case DISK:
			if ((f = fopen("/proc/diskstats", "r")) == NULL)
				break;
			while (getline(&line, &size, f) > 0)
				if (split(line, fields, 3) == 3)
					addDistinct(env, instances, fields[2]);
			fclose(f);
			break;
		case PROCESS:
			if ((dir = opendir("/proc")) == NULL)
				break;
			while ((entry = readdir(dir)) != NULL)
				if (strspn(entry->d_name, "0123456789") == strlen(entry->d_name))
					addDistinct(env, instances, entry->d_name);
			closedir(dir);
			break;
		default:
			if (raise_exception)
				(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
					"unknown object type");
	}
	free(line);
}

JNIEXPORT jobjectArray JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetStringValueDescriptions
	(JNIEnv *env, jobject self, jstring objectType)
{
	int type = typeIndex(env, objectType);

	return type < 0 ? stringArray(env, NULL, 0) : stringArray(env, types[type].raw, types[type].rawCount);
}

JNIEXPORT jobjectArray JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetFormattedValueDescriptions
	(JNIEnv *env, jobject self, jstring objectType)
{
	int type = typeIndex(env, objectType);

	return type < 0 ? stringArray(env, NULL, 0) : stringArray(env, types[type].fmt, types[type].fmtCount);
}

/* ---------------------------------------------------------------- queries */

JNIEXPORT jint JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniOpenQuery
	(JNIEnv *env, jobject self)
{
	queries = realloc(queries, (queryCount + 1) * sizeof(Query));
	memset(&queries[queryCount], 0, sizeof(Query));
	queries[queryCount].open = 1;
	return ++queryCount;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniCloseQuery
	(JNIEnv *env, jobject self, jint queryKey)
{
	Query *q = findQuery(queryKey);

	if (q == NULL)
		return JNI_FALSE;
	freeQuery(q);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniAddQueryElement
	(JNIEnv *env, jobject self, jint queryKey, jstring object, jstring instance)
{
	return addElement(env, queryKey, typeIndex(env, object), instance);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniRemoveQueryElement
	(JNIEnv *env, jobject self, jint queryKey, jstring object, jstring instance)
{
	return removeElement(env, queryKey, typeIndex(env, object), instance);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniAddProcessInstance
	(JNIEnv *env, jobject self, jint queryKey, jstring pid)
{
	return addElement(env, queryKey, PROCESS, pid);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniRemoveProcessInstance
	(JNIEnv *env, jobject self, jint queryKey, jstring pid)
{
	return removeElement(env, queryKey, PROCESS, pid);
}

JNIEXPORT jobjectArray JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetQueryElements
	(JNIEnv *env, jobject self, jint queryKey)
{
	Query *q = findQuery(queryKey);
	char name[VALUE_SIZE * 2];
	jobjectArray a = (*env)->NewObjectArray(env, q == NULL ? 0 : q->count, (*env)->FindClass(env, "java/lang/String"), NULL);
	jstring s;
	int i;

	for (i = 0; q != NULL && i < q->count; i++)
	{
		snprintf(name, sizeof(name), "%s.%s", types[q->elements[i].type].name, q->elements[i].instance);
		s = (*env)->NewStringUTF(env, name);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return a;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniCollectQueryData
	(JNIEnv *env, jobject self, jint queryKey)
{
	Query *q = findQuery(queryKey);
	double now = bootSeconds();
	int i;

	if (q == NULL)
		return JNI_FALSE;
	for (i = 0; i < q->count; i++)
	{
		Element *e = &q->elements[i];

		e->prev = e->cur;
		e->cur.ok = readElement(e);
		e->cur.time = now;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetStringQueryProperties
	(JNIEnv *env, jobject self, jint queryKey, jobject queryProps)
{
	return fillProperties(env, queryKey, queryProps, 0);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetRawQueryProperties
	(JNIEnv *env, jobject self, jint queryKey, jobject queryProps)
{
	return fillProperties(env, queryKey, queryProps, 0);
}

JNIEXPORT jboolean JNICALL Java_com_galletro_osmetrics_OSMetricsImpl_jniGetFormattedQueryProperties
	(JNIEnv *env, jobject self, jint queryKey, jobject queryProps)
{
	return fillProperties(env, queryKey, queryProps, 1);
}
