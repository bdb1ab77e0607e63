/*
 * Native side of NativeYUVDecoder: converts NV21 camera frames to ARGB pixels (ITU-R BT.601
 * integer formulas), split by rows over several threads, and hands them to the Bitmap through
 * Bitmap.setPixels.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

#define MAX_THREADS 16

/* ARGB buffer reused across frames; grows when a larger frame arrives. */
static jint *gPixels = NULL;
static int gPixelCount = 0;

typedef struct {
	const unsigned char *yuv;
	jint *argb;
	int width, height, firstRow, endRow;
} DecodeJob;

static int clamp(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

static void *decodeRows(void *arg)
{
	DecodeJob *job = (DecodeJob *)arg;
	int x, y;
	
	for (y = job->firstRow; y < job->endRow; y++)
	{
		const unsigned char *luma = job->yuv + y * job->width;
		/* NV21: the full-size Y plane, then one interleaved V,U pair for each 2x2 block */
		const unsigned char *chroma = job->yuv + job->width * job->height + (y >> 1) * job->width;
		jint *out = job->argb + y * job->width;
		
		for (x = 0; x < job->width; x++)
		{
			int c = luma[x] - 16;
			int e = chroma[x & ~1] - 128;
			int d = chroma[(x & ~1) + 1] - 128;
			int r = clamp((298 * c + 409 * e + 128) >> 8);
			int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
			int b = clamp((298 * c + 516 * d + 128) >> 8);
			
			out[x] = (jint)(0xff000000u | (r << 16) | (g << 8) | b);
		}
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_com_talrira_nightvisioncamera_NativeYUVDecoder_cleanup(JNIEnv *env, jclass clazz)
{
	free(gPixels);
	gPixels = NULL;
	gPixelCount = 0;
}

/* Starts with no buffer; the first frame allocates it. */
JNIEXPORT void JNICALL Java_com_talrira_nightvisioncamera_NativeYUVDecoder_intialize(JNIEnv *env, jclass clazz)
{
	Java_com_talrira_nightvisioncamera_NativeYUVDecoder_cleanup(env, clazz);
}

JNIEXPORT jint JNICALL Java_com_talrira_nightvisioncamera_NativeYUVDecoder_getNumberOfProcessors(JNIEnv *env, jclass clazz)
{
	return (jint)sysconf(_SC_NPROCESSORS_ONLN);
}

/* Returns 0, or a negative value when the data is shorter than width*height*3/2 or no memory is left. */
JNIEXPORT jint JNICALL Java_com_talrira_nightvisioncamera_NativeYUVDecoder_decodeYUV(JNIEnv *env, jclass clazz,
		jobject dst, jbyteArray yuvData, jint width, jint height, jint numThreads)
{
	int count = width * height;
	pthread_t threads[MAX_THREADS];
	DecodeJob jobs[MAX_THREADS];
	jbyte *yuv;
	jintArray pixels;
	int i;
	
	if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, yuvData) < count * 3 / 2)
		return -1;
	
	if (count > gPixelCount)
	{
		free(gPixels);
		gPixels = malloc(count * sizeof(jint));
		gPixelCount = gPixels ? count : 0;
		if (!gPixels)
			return -2;
	}
	
	if (numThreads < 1) numThreads = 1;
	if (numThreads > MAX_THREADS) numThreads = MAX_THREADS;
	if (numThreads > height) numThreads = height;
	
	yuv = (*env)->GetByteArrayElements(env, yuvData, NULL);
	for (i = 0; i < numThreads; i++)
	{
		DecodeJob job = { (const unsigned char *)yuv, gPixels, width, height, height * i / numThreads, height * (i + 1) / numThreads };
		jobs[i] = job;
		/* The first share runs on this thread; a thread that cannot start runs its share here too */
		if (i == 0 || pthread_create(&threads[i], NULL, decodeRows, &jobs[i]) != 0)
			threads[i] = 0;
	}
	for (i = 0; i < numThreads; i++)
	{
		if (threads[i] == 0)
			decodeRows(&jobs[i]);
	}
	for (i = 1; i < numThreads; i++)
	{
		if (threads[i] != 0)
			pthread_join(threads[i], NULL);
	}
	(*env)->ReleaseByteArrayElements(env, yuvData, yuv, JNI_ABORT);
	
	pixels = (*env)->NewIntArray(env, count);
	if (!pixels)
		return -2;
	(*env)->SetIntArrayRegion(env, pixels, 0, count, gPixels);
	(*env)->CallVoidMethod(env, dst, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dst), "setPixels", "([IIIIIII)V"),
			pixels, 0, width, 0, 0, width, height);
	(*env)->DeleteLocalRef(env, pixels);
	return 0;
}
