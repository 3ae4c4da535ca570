/*
 * STAND-IN, not the real thing: replaces the external watermarking executables and native
 * libraries that the algorithms wrap, which can't be had here. stubs/build.sh builds this one
 * source three ways, all using the stand-in watermark of the README's "Stand-ins (stubs/)" section
 * (the least significant bits of raw 16-bit little-endian PCM carry the message bits and a CRC-8,
 * repeated):
 *  - target/stubwm, an executable (built with STUB_EXECUTABLE) for ExeEmbedder and ExeDetector;
 *  - target/libstubwm.so, the natives of DllEmbedder and DllDetector;
 *  - target/libSITMarkAudioAnnotation.so, the natives of SITMarkAudioAnnotationDetector, standing in
 *    for its audio annotation wrapper library.
 * Arguments: --cover=FILE, then --message=BITS --output=FILE to embed, or [--length=N] (default
 * 24) to detect, which prints the message bits when the score is at least 0.5.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_SIZE 1024
#define MIN_SCORE 0.5

/* CRC-8, polynomial 0x07, initial value 0, fed one message bit at a time. */
static unsigned crc8(const char *bits, int n) {
	unsigned crc = 0;
	for (int i = 0; i < n; i++) {
		unsigned feedback = ((crc >> 7) & 1) ^ (unsigned) (bits[i] == '1');
		crc = (crc << 1) & 0xFF;
		if (feedback) {
			crc ^= 0x07;
		}
	}
	return crc;
}

/* Counts the least significant bits of the samples, sample i going to position (first + i) mod p. */
static void count_bits(const unsigned char *data, long samples, long first, int p, long *ones, long *zeros) {
	for (long i = 0; i < samples; i++) {
		int position = (int) ((first + i) % p);
		if (data[2 * i] & 1) {
			ones[position]++;
		} else {
			zeros[position]++;
		}
	}
}

/* Writes the majority bit of each position into bits (if not NULL) and returns the score. */
static double majority(const long *ones, const long *zeros, int p, char *bits) {
	double score = 0;
	for (int i = 0; i < p; i++) {
		long all = ones[i] + zeros[i];
		if (all > 0) {
			score += (double) labs(ones[i] - zeros[i]) / all;
		}
		if (bits) {
			bits[i] = ones[i] > zeros[i] ? '1' : '0';
		}
	}
	return score / p;
}

static unsigned char *read_file(const char *path, long *length, FILE *err) {
	FILE *in = fopen(path, "rb");
	if (!in) {
		fprintf(err, "Can not read %s\n", path);
		return NULL;
	}
	fseek(in, 0, SEEK_END);
	*length = ftell(in);
	rewind(in);
	unsigned char *data = malloc(*length + 1);
	if (fread(data, 1, *length, in) != (size_t) *length) {
		fprintf(err, "Can not read %s\n", path);
		free(data);
		data = NULL;
	}
	fclose(in);
	return data;
}

/* Marks the cover's data in place and writes it to output. */
static int embed(unsigned char *data, long length, const char *message, const char *output, FILE *err) {
	int n = strlen(message);
	if (n == 0 || strspn(message, "01") != (size_t) n) {
		fprintf(err, "The message must consist of the characters 0 and 1\n");
		return 1;
	}
	int p = n + 8;
	char *payload = malloc(p);
	memcpy(payload, message, n);
	unsigned crc = crc8(message, n);
	for (int i = 0; i < 8; i++) {
		payload[n + i] = ((crc >> (7 - i)) & 1) ? '1' : '0';
	}
	for (long i = 0; i < length / 2; i++) {
		data[2 * i] = (data[2 * i] & ~1) | (payload[i % p] == '1');
	}
	FILE *out = fopen(output, "wb");
	int rc = 0;
	if (!out || fwrite(data, 1, length, out) != (size_t) length) {
		fprintf(err, "Can not write %s\n", output);
		rc = 1;
	}
	if (out) {
		fclose(out);
	}
	free(payload);
	return rc;
}

static int detect(const unsigned char *data, long length, int n, FILE *out, FILE *err) {
	if (n <= 0) {
		fprintf(err, "The message length must be positive\n");
		return 1;
	}
	int p = n + 8;
	long *ones = calloc(p, sizeof(long));
	long *zeros = calloc(p, sizeof(long));
	char *bits = calloc(p + 1, 1);
	count_bits(data, length / 2, 0, p, ones, zeros);
	if (majority(ones, zeros, p, bits) >= MIN_SCORE) {
		fprintf(out, "%.*s\n", n, bits);
	}
	free(bits);
	free(zeros);
	free(ones);
	return 0;
}

/* Runs as the executable does on its arguments (without the program name); returns its exit code. */
static int run(int argc, char **argv, FILE *out, FILE *err) {
	const char *cover = NULL, *message = NULL, *output = NULL;
	int n = 24;
	for (int i = 0; i < argc; i++) {
		if (strncmp(argv[i], "--cover=", 8) == 0) {
			cover = argv[i] + 8;
		} else if (strncmp(argv[i], "--message=", 10) == 0) {
			message = argv[i] + 10;
		} else if (strncmp(argv[i], "--output=", 9) == 0) {
			output = argv[i] + 9;
		} else if (strncmp(argv[i], "--length=", 9) == 0) {
			n = atoi(argv[i] + 9);
		} else {
			fprintf(err, "Unknown argument: %s\n", argv[i]);
			return 2;
		}
	}
	if (!cover) {
		fprintf(err, "Usage: stubwm --cover=FILE (--message=BITS --output=FILE | [--length=N])\n");
		return 2;
	}
	long length;
	unsigned char *data = read_file(cover, &length, err);
	if (!data) {
		return 1;
	}
	int rc = output ? embed(data, length, message ? message : "", output, err) : detect(data, length, n, out, err);
	free(data);
	return rc;
}

#ifdef STUB_EXECUTABLE

int main(int argc, char **argv) {
	return run(argc - 1, argv + 1, stdout, stderr);
}

#else

#include <jni.h>

/* Runs on a Java String[]; returns the output, or throws a WatermarkException with the error text. */
static jstring run_from_java(JNIEnv *env, jobjectArray arguments) {
	int argc = (*env)->GetArrayLength(env, arguments);
	char **argv = calloc(argc + 1, sizeof(char *));
	for (int i = 0; i < argc; i++) {
		jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
		const char *chars = (*env)->GetStringUTFChars(env, argument, NULL);
		argv[i] = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, argument, chars);
	}
	char *output = NULL, *error = NULL;
	size_t outputLength = 0, errorLength = 0;
	FILE *out = open_memstream(&output, &outputLength);
	FILE *err = open_memstream(&error, &errorLength);
	int rc = run(argc, argv, out, err);
	fclose(out);
	fclose(err);
	jstring result = NULL;
	if (rc != 0) {
		jclass exception = (*env)->FindClass(env, "de/fraunhofer/sit/watermarking/algorithmmanager/exception/WatermarkException");
		(*env)->ThrowNew(env, exception, error);
	} else {
		result = (*env)->NewStringUTF(env, output);
	}
	for (int i = 0; i < argc; i++) {
		free(argv[i]);
	}
	free(argv);
	free(output);
	free(error);
	return result;
}

JNIEXPORT jstring JNICALL Java_de_fraunhofer_sit_watermarking_algorithmmanager_embedder_implemented_DllEmbedder_runEmbedder(
		JNIEnv *env, jobject self, jobjectArray arguments) {
	return run_from_java(env, arguments);
}

JNIEXPORT jstring JNICALL Java_de_fraunhofer_sit_watermarking_algorithmmanager_detector_implemented_DllDetector_runDetector(
		JNIEnv *env, jobject self, jobjectArray arguments) {
	return run_from_java(env, arguments);
}

/* Detectors of the audio annotation natives, by id. */
struct detector {
	int p;
	long samples;
	long *ones;
	long *zeros;
};

static struct detector *detectors = NULL;
static int detectorCount = 0;

JNIEXPORT jint JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_initialize(
		JNIEnv *env, jobject self, jint netMessageLength, jint freqMin, jint freqMax, jint useEcc, jint wmRedundancy,
		jint sampleFreq, jint ringBufferLength, jstring logFilePath) {
	detectors = realloc(detectors, (detectorCount + 1) * sizeof(struct detector));
	struct detector *d = &detectors[detectorCount];
	d->p = netMessageLength + 8;
	d->samples = 0;
	d->ones = calloc(d->p, sizeof(long));
	d->zeros = calloc(d->p, sizeof(long));
	return detectorCount++;
}

JNIEXPORT jint JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_getFrameSize(
		JNIEnv *env, jobject self, jint id) {
	return FRAME_SIZE;
}

JNIEXPORT jdouble JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_feedDetector(
		JNIEnv *env, jobject self, jint id, jbyteArray frame, jint length) {
	struct detector *d = &detectors[id];
	jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
	count_bits((unsigned char *) data, length / 2, d->samples, d->p, d->ones, d->zeros);
	(*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
	d->samples += length / 2;
	return majority(d->ones, d->zeros, d->p, NULL);
}

JNIEXPORT jint JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_getDecodedMessageLength(
		JNIEnv *env, jobject self, jint id) {
	return detectors[id].p;
}

JNIEXPORT jdouble JNICALL Java_de_fraunhofer_sit_watermarking_sitmark_audio_SITMarkAudioAnnotationDetector_getAccumulatedMessageFromDetector(
		JNIEnv *env, jobject self, jint id, jcharArray messageBuffer) {
	struct detector *d = &detectors[id];
	char *bits = malloc(d->p);
	double score = majority(d->ones, d->zeros, d->p, bits);
	jchar *chars = (*env)->GetCharArrayElements(env, messageBuffer, NULL);
	for (int i = 0; i < d->p; i++) {
		chars[i] = bits[i];
	}
	(*env)->ReleaseCharArrayElements(env, messageBuffer, chars, 0);
	free(bits);
	return score;
}

#endif
