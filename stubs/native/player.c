/*
 * Plain stand-in for the native player library (decoder, renderer and audio output), which is
 * not rebuilt here. It implements the JNI methods of DemoRenderer, AudioThread and
 * VideoPlayerActivity.nativeSetHwSurface. Its own thread watches the application's file name:
 * a name set while the player is closed "opens" a 1280x720 stream with the audio tracks "eng"
 * and "fre"; nativePlayerExit or the name going back to "" closes it. Nothing is decoded.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#define VIDEO_WIDTH 1280
#define VIDEO_HEIGHT 720
#define NAME_MAX_LEN 4096

static const char *track_codes[] = { "eng", "fre" };
#define TRACK_COUNT ((int)(sizeof(track_codes) / sizeof(track_codes[0])))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static int thread_started;
static jobject activity;		/* global ref to the VideoPlayerActivity */
static jfieldID inside_fid;		/* VideoPlayerActivity.insideNativePlayer */
static jobject hw_surface;		/* global ref to the hardware decoder's Surface */
static jobject audio_thread;		/* global ref to the AudioThread */
static unsigned generation;		/* bumped by init and exit: a name read before is stale */
static char default_lang[8];
static int is_open;
static int width, height, track_count, current_track;

/* Called with lock held. */
static void set_inside(JNIEnv *env, jboolean inside)
{
	if (activity && inside_fid)
		(*env)->SetBooleanField(env, activity, inside_fid, inside);
}

/* Called with lock held. */
static void player_open(JNIEnv *env)
{
	int i;

	is_open = 1;
	width = VIDEO_WIDTH;
	height = VIDEO_HEIGHT;
	track_count = TRACK_COUNT;
	current_track = 0;
	for (i = 0; i < TRACK_COUNT; i++)
		if (strcmp(track_codes[i], default_lang) == 0)
			current_track = i;
	set_inside(env, JNI_TRUE);
}

/* Called with lock held. */
static void player_close(JNIEnv *env)
{
	is_open = 0;
	width = height = 0;
	track_count = current_track = 0;
	set_inside(env, JNI_FALSE);
}

/* Reads app.getFileName() under synchronized (app), app = act.getApplication(). */
static int read_file_name(JNIEnv *env, jobject act, char *buf, size_t size)
{
	jobject app;
	jstring name = NULL;
	jmethodID mid;
	const char *chars;
	int ret = -1;

	if ((*env)->PushLocalFrame(env, 8) < 0)
		return -1;
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, act), "getApplication",
		"()Landroid/app/Application;");
	if (!mid)
		goto out;
	app = (*env)->CallObjectMethod(env, act, mid);
	if ((*env)->ExceptionCheck(env) || !app)
		goto out;
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, app), "getFileName",
		"()Ljava/lang/String;");
	if (!mid)
		goto out;
	if ((*env)->MonitorEnter(env, app) != JNI_OK)
		goto out;
	name = (*env)->CallObjectMethod(env, app, mid);
	(*env)->MonitorExit(env, app);
	if ((*env)->ExceptionCheck(env))
		goto out;
	buf[0] = '\0';
	if (name) {
		chars = (*env)->GetStringUTFChars(env, name, NULL);
		if (!chars)
			goto out;
		strncpy(buf, chars, size - 1);
		buf[size - 1] = '\0';
		(*env)->ReleaseStringUTFChars(env, name, chars);
	}
	ret = 0;
out:
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->PopLocalFrame(env, NULL);
	return ret;
}

/* Takes a local ref to the current activity, or NULL. */
static jobject current_activity(JNIEnv *env, unsigned *gen)
{
	jobject act;

	pthread_mutex_lock(&lock);
	act = activity ? (*env)->NewLocalRef(env, activity) : NULL;
	*gen = generation;
	pthread_mutex_unlock(&lock);
	return act;
}

static void *player_thread(void *arg)
{
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "player", NULL };
	struct timespec delay = { 0, 20 * 1000 * 1000 };
	char name[NAME_MAX_LEN];
	JNIEnv *env;
	jobject act;
	unsigned gen;
	int ret;

	(void)arg;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args) != JNI_OK)
		return NULL;
	for (;;) {
		nanosleep(&delay, NULL);
		act = current_activity(env, &gen);
		if (!act)
			continue;
		ret = read_file_name(env, act, name, sizeof(name));
		(*env)->DeleteLocalRef(env, act);
		if (ret < 0)
			continue;
		pthread_mutex_lock(&lock);
		if (gen == generation) {
			if (name[0] && !is_open)
				player_open(env);
			else if (!name[0] && is_open)
				player_close(env);
		}
		pthread_mutex_unlock(&lock);
	}
	return NULL;
}

static void replace_ref(JNIEnv *env, jobject *ref, jobject obj)
{
	if (*ref)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

JNIEXPORT void JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerSdlInit(JNIEnv *env, jobject thiz)
{
	jfieldID fid;
	jobject act;
	jfieldID inside = NULL;
	pthread_t thread;

	fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "activity",
		"Lcom/zenbenia/InStreamPlayer/VideoPlayerActivity;");
	if (!fid)
		return;
	act = (*env)->GetObjectField(env, thiz, fid);
	if (act) {
		inside = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, act),
			"insideNativePlayer", "Z");
		if (!inside)
			return;
	}

	pthread_mutex_lock(&lock);
	if (!vm)
		(*env)->GetJavaVM(env, &vm);
	replace_ref(env, &activity, act);
	inside_fid = inside;
	generation++;
	player_close(env);
	if (!thread_started && pthread_create(&thread, NULL, player_thread, NULL) == 0) {
		pthread_detach(thread);
		thread_started = 1;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativeSetDefaultLanguage(JNIEnv *env, jobject thiz,
	jstring lang)
{
	const char *chars;

	(void)thiz;
	if (!lang)
		return;
	chars = (*env)->GetStringUTFChars(env, lang, NULL);
	if (!chars)
		return;
	pthread_mutex_lock(&lock);
	strncpy(default_lang, chars, sizeof(default_lang) - 1);
	default_lang[sizeof(default_lang) - 1] = '\0';
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, lang, chars);
}

JNIEXPORT jint JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerGetVideoWidth(JNIEnv *env, jobject thiz)
{
	jint ret;

	(void)env;
	(void)thiz;
	pthread_mutex_lock(&lock);
	ret = width;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerGetVideoHeight(JNIEnv *env, jobject thiz)
{
	jint ret;

	(void)env;
	(void)thiz;
	pthread_mutex_lock(&lock);
	ret = height;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerAudioTrackNumber(JNIEnv *env, jobject thiz,
	jint track)
{
	jint ret = 0;

	(void)env;
	(void)thiz;
	pthread_mutex_lock(&lock);
	if (track < 0) {
		ret = track_count;
	} else if (track < track_count) {
		current_track = track;
		ret = track;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jstring JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerAudioTrackCode(JNIEnv *env, jobject thiz,
	jint track)
{
	const char *code = NULL;

	(void)thiz;
	pthread_mutex_lock(&lock);
	if (track >= 0 && track < track_count)
		code = track_codes[track];
	pthread_mutex_unlock(&lock);
	return code ? (*env)->NewStringUTF(env, code) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerGetCurrentAudioTrackNumber(JNIEnv *env,
	jobject thiz)
{
	jint ret;

	(void)env;
	(void)thiz;
	pthread_mutex_lock(&lock);
	ret = current_track;
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jdouble JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativeGetStatisticsParameter(JNIEnv *env, jobject thiz,
	jint index)
{
	(void)env;
	(void)thiz;
	(void)index;
	return 0.;
}

JNIEXPORT jdouble JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerGetDiff(JNIEnv *env, jobject thiz)
{
	(void)env;
	(void)thiz;
	return 0.;
}

JNIEXPORT void JNICALL
Java_com_zenbenia_InStreamPlayer_DemoRenderer_nativePlayerExit(JNIEnv *env, jobject thiz)
{
	(void)thiz;
	pthread_mutex_lock(&lock);
	generation++;
	player_close(env);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL
Java_com_zenbenia_InStreamPlayer_VideoPlayerActivity_nativeSetHwSurface(JNIEnv *env, jobject thiz,
	jobject surface)
{
	(void)thiz;
	pthread_mutex_lock(&lock);
	replace_ref(env, &hw_surface, surface);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_zenbenia_InStreamPlayer_AudioThread_nativeAudioInitJavaCallbacks(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	replace_ref(env, &audio_thread, thiz);
	pthread_mutex_unlock(&lock);
	return 0;
}
