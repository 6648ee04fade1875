/*
 * The app's native video processor: probes media, and develops a clip or a still with a film
 * stock's colours and a preset's film effects, using FFmpeg.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* DevelopingActivity's PROCESSING_ERROR_* codes */
#define ERR_VID_STREAM_NOT_FOUND		-101
#define ERR_VID_CODEC_NOT_FOUND			-111
#define ERR_VID_CODEC_NOT_SUPPORTED		-121
#define ERR_VID_CODEC_COULD_NOT_OPEN		-131
#define ERR_AUDIO_STREAM_NOT_FOUND		-141
#define ERR_AUDIO_CODEC_NOT_FOUND		-151
#define ERR_AUDIO_CODEC_COULD_NOT_OPEN		-171
#define ERR_FILE_OPEN				-181
#define ERR_MEM_ALLOCATION			-191
#define ERR_INITIALISATION			-201
#define ERR_OP_INITIALISATION			-211
#define ERR_OP_VID_STREAM_INITIALISATION	-221
#define ERR_OP_AUDIO_STREAM_INITIALISATION	-231

#define FRAME_ASSET "frame.pgm"
#define BURN_FRAMES 24

/* A film stock's colours and a preset's effects; strengths are 0-100 */
typedef struct {
	float blue[3], red[3];	/* chroma multipliers at shadow, midtone, highlight */
	float brightness, saturation;
	int scratches, vignette, grain, flicker, frame, burnStart, burnEnd, audio;
} Look;

/* The overlay layers at layerW x layerH, made from the frame asset by naMyLoadImages */
static uint8_t *art;		/* the frame asset: grey, white where the picture shows */
static int artW, artH;
static uint8_t *gate;		/* the frame asset scaled to the layer size */
static uint8_t *shade;		/* vignette shape: 0 at the centre, 255 in the corners */
static uint8_t *streak;		/* this frame's scratches: added light per column */
static int layerW, layerH;

static volatile int killed;	/* set by killProcess, checked by naProcess per packet */
static uint32_t seed = 2463534242u;

static uint32_t rnd(void)
{
	seed ^= seed << 13;
	seed ^= seed >> 17;
	seed ^= seed << 5;
	return seed;
}

static float rnd01(void)
{
	return (rnd() >> 8) / 16777216.0f;
}

/* Clears a pending Java exception and logs what failed; returns whether there was one */
static int java_failed(JNIEnv *env, const char *what)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	av_log(NULL, AV_LOG_ERROR, "ffmpeg-video-processor: %s failed\n", what);
	return 1;
}

/* Calls an ()I method; -1 when it throws */
static int call_int(JNIEnv *env, jobject o, jclass cls, const char *name)
{
	int v = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, cls, name, "()I"));

	return java_failed(env, name) ? -1 : v;
}

static float look_float(JNIEnv *env, jobject o, jclass cls, const char *name)
{
	return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, cls, name, "F"));
}

static int look_int(JNIEnv *env, jobject o, jclass cls, const char *name)
{
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, cls, name, "I"));
}

static int look_bool(JNIEnv *env, jobject o, jclass cls, const char *name)
{
	return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, cls, name, "Z"));
}

/* Reads JNIFilmStock's and Preset's private fields by name */
static void read_look(JNIEnv *env, jobject stock, jobject preset, Look *k)
{
	jclass sc = (*env)->GetObjectClass(env, stock);
	jclass pc = (*env)->GetObjectClass(env, preset);

	k->blue[0] = look_float(env, stock, sc, "blueChromaAtShadow");
	k->blue[1] = look_float(env, stock, sc, "blueChromaAtMidtone");
	k->blue[2] = look_float(env, stock, sc, "blueChromaAtHighlight");
	k->red[0] = look_float(env, stock, sc, "redChromaAtShadow");
	k->red[1] = look_float(env, stock, sc, "redChromaAtMidtone");
	k->red[2] = look_float(env, stock, sc, "redChromaAtHighlight");
	k->brightness = look_float(env, stock, sc, "brightness");
	k->saturation = look_float(env, stock, sc, "saturation");
	k->scratches = look_int(env, preset, pc, "scratches");
	k->vignette = look_int(env, preset, pc, "vignette");
	k->grain = look_int(env, preset, pc, "grain");
	k->flicker = look_int(env, preset, pc, "flicker");
	k->frame = look_bool(env, preset, pc, "frame");
	k->burnStart = look_bool(env, preset, pc, "filmBurnStart");
	k->burnEnd = look_bool(env, preset, pc, "filmBurnEnd");
	k->audio = look_bool(env, preset, pc, "audio");
}

/* Reads the frame asset, a binary PGM, through AssetManager.open and InputStream.read */
static int read_art(JNIEnv *env, jobject assets)
{
	jclass ac = (*env)->GetObjectClass(env, assets);
	jmethodID open = (*env)->GetMethodID(env, ac, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
	jobject in = (*env)->CallObjectMethod(env, assets, open, (*env)->NewStringUTF(env, FRAME_ASSET));
	char *data = NULL;
	size_t size = 0;
	int w, h, max, off = 0;
	jint n;

	if (java_failed(env, "opening asset " FRAME_ASSET))
		return ERR_INITIALISATION;
	jclass ic = (*env)->GetObjectClass(env, in);
	jmethodID readBytes = (*env)->GetMethodID(env, ic, "read", "([B)I");
	jbyteArray chunk = (*env)->NewByteArray(env, 4096);
	while ((n = (*env)->CallIntMethod(env, in, readBytes, chunk)) > 0 && !(*env)->ExceptionCheck(env)) {
		char *more = realloc(data, size + n + 1);
		if (!more)
			break;
		data = more;
		(*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)data + size);
		size += n;
		data[size] = 0;
	}
	java_failed(env, "reading asset " FRAME_ASSET);
	(*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, ic, "close", "()V"));
	java_failed(env, "closing asset " FRAME_ASSET);

	free(art);
	art = NULL;
	if (data && sscanf(data, "P5 %d %d %d%n", &w, &h, &max, &off) == 3 && w > 0 && h > 0
			&& max == 255 && size >= (size_t)off + 1 + (size_t)w * h && (art = malloc((size_t)w * h))) {
		memcpy(art, data + off + 1, (size_t)w * h);
		artW = w;
		artH = h;
	}
	free(data);
	return art ? 0 : ERR_INITIALISATION;
}

/* The frame asset at (x, y) of a w x h picture, sampled bilinearly */
static uint8_t art_at(int x, int y, int w, int h)
{
	float fx = av_clipf((x + 0.5f) * artW / w - 0.5f, 0, artW - 1);
	float fy = av_clipf((y + 0.5f) * artH / h - 0.5f, 0, artH - 1);
	int x0 = fx, y0 = fy, x1 = FFMIN(x0 + 1, artW - 1), y1 = FFMIN(y0 + 1, artH - 1);
	float ax = fx - x0, ay = fy - y0;
	float top = art[y0 * artW + x0] * (1 - ax) + art[y0 * artW + x1] * ax;
	float bottom = art[y1 * artW + x0] * (1 - ax) + art[y1 * artW + x1] * ax;

	return top * (1 - ay) + bottom * ay + 0.5f;
}

/* Builds the layers at w x h; without the frame asset the frame is left open */
static int make_layers(int w, int h)
{
	free(gate);
	free(shade);
	free(streak);
	gate = malloc((size_t)w * h);
	shade = malloc((size_t)w * h);
	streak = malloc(w);
	layerW = layerH = 0;
	if (!gate || !shade || !streak)
		return ERR_MEM_ALLOCATION;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			float dx = (2.0f * x + 1) / w - 1, dy = (2.0f * y + 1) / h - 1;
			shade[y * w + x] = 127.5f * (dx * dx + dy * dy);
			gate[y * w + x] = art ? art_at(x, y, w, h) : 255;
		}
	}
	layerW = w;
	layerH = h;
	return 0;
}

/*
 * Develops one RGBA picture in place: the stock's colours, then flicker (gain), grain and
 * scratches on the luma, then frame and vignette, then the burn wash (burn 0-1).
 */
static void develop(uint8_t *px, int w, int h, int stride, const Look *k, float gain, float burn)
{
	float grain = k->grain * 0.8f, vignette = k->vignette * 0.008f;
	float fire[3] = { 255, 110 + 145 * burn * burn, 20 + 235 * burn * burn };	/* orange turning white */

	memset(streak, 0, w);
	for (int n = rnd() % (1 + k->scratches / 20); n > 0; n--)
		streak[rnd() % w] = 40 + rnd() % (1 + k->scratches);

	for (int y = 0; y < h; y++) {
		uint8_t *p = px + (size_t)y * stride;
		const uint8_t *g = gate + (size_t)y * w, *s = shade + (size_t)y * w;
		for (int x = 0; x < w; x++, p += 4) {
			float l = 0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2], t = l / 255;
			float ws = t < 0.5f ? 1 - 2 * t : 0, wh = t > 0.5f ? 2 * t - 1 : 0, wm = 1 - ws - wh;
			float cb = (p[2] - l) * (k->blue[0] * ws + k->blue[1] * wm + k->blue[2] * wh) * k->saturation;
			float cr = (p[0] - l) * (k->red[0] * ws + k->red[1] * wm + k->red[2] * wh) * k->saturation;
			float m = (k->frame ? g[x] / 255.0f : 1) * (1 - vignette * s[x] / 255);
			float o[3];

			l = l * k->brightness * gain + grain * (rnd01() - 0.5f) + streak[x];
			o[0] = (l + cr) * m;
			o[1] = (l - (0.299f * cr + 0.114f * cb) / 0.587f) * m;
			o[2] = (l + cb) * m;
			for (int c = 0; c < 3; c++)
				p[c] = av_clip_uint8(lrintf(o[c] + (fire[c] - o[c]) * burn));
		}
	}
}

static int open_input(const char *path, AVFormatContext **ic)
{
	return avformat_open_input(ic, path, NULL, NULL) < 0 || avformat_find_stream_info(*ic, NULL) < 0;
}

static int open_decoder(AVStream *st, AVCodecContext **ctx, int notFound, int noOpen)
{
	const AVCodec *codec = avcodec_find_decoder(st->codecpar->codec_id);

	if (!codec)
		return notFound;
	if (!(*ctx = avcodec_alloc_context3(codec)) || avcodec_parameters_to_context(*ctx, st->codecpar) < 0)
		return noOpen;
	(*ctx)->pkt_timebase = st->time_base;
	return avcodec_open2(*ctx, codec, NULL) < 0 ? noOpen : 0;
}

static AVFrame *picture(int format, int w, int h)
{
	AVFrame *f = av_frame_alloc();

	if (f) {
		f->format = format;
		f->width = w;
		f->height = h;
		if (av_frame_get_buffer(f, 0) < 0)
			av_frame_free(&f);
	}
	return f;
}

/* One develop: input, decoders, output, converters and their state */
typedef struct {
	JNIEnv *env;
	jobject vp;
	jmethodID updateProgress;
	const Look *look;
	long total;
	int count, percent, w, h, audioErr;
	int64_t firstTs, lastPts, audioPts;
	AVFormatContext *in, *out;
	AVStream *vin, *ain, *vout, *aout;
	AVCodecContext *vdec, *adec, *venc, *aenc;
	struct SwsContext *toRgb, *toYuv;
	SwrContext *swr;
	AVAudioFifo *fifo;
	AVFrame *frame, *rgb, *yuv;
	AVPacket *pkt, *opkt;
} Clip;

/* Sends a frame (NULL drains) to an encoder and writes out what it returns */
static int encode(Clip *c, AVCodecContext *enc, AVStream *st, AVFrame *f)
{
	int ret = avcodec_send_frame(enc, f);

	while (ret >= 0 && (ret = avcodec_receive_packet(enc, c->opkt)) >= 0) {
		av_packet_rescale_ts(c->opkt, enc->time_base, st->time_base);
		c->opkt->stream_index = st->index;
		ret = av_interleaved_write_frame(c->out, c->opkt);
	}
	return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Film burn strength of frame n (counted from 1), as VideoProcessor.getNewOverlayFrame counts */
static float burn_at(const Look *k, long n, long total)
{
	if (k->burnStart && n <= BURN_FRAMES)
		return (BURN_FRAMES + 1 - n) / (float)BURN_FRAMES;
	if (k->burnEnd && n > total - BURN_FRAMES - 1)
		return FFMIN(1, (n - (total - BURN_FRAMES - 1)) / (BURN_FRAMES + 1.0f));
	return 0;
}

static int video_frame(Clip *c)
{
	AVFrame *f = c->frame;
	int64_t t = f->best_effort_timestamp, pts;
	int percent;

	c->toRgb = sws_getCachedContext(c->toRgb, f->width, f->height, f->format,
			c->w, c->h, AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
	if (!c->toRgb || av_frame_make_writable(c->yuv) < 0)
		return AVERROR(EINVAL);
	sws_scale(c->toRgb, (const uint8_t *const *)f->data, f->linesize, 0, f->height, c->rgb->data, c->rgb->linesize);
	c->count++;
	develop(c->rgb->data[0], c->w, c->h, c->rgb->linesize[0], c->look,
			1 - c->look->flicker * 0.004f * rnd01(), burn_at(c->look, c->count, c->total));
	sws_scale(c->toYuv, (const uint8_t *const *)c->rgb->data, c->rgb->linesize, 0, c->h, c->yuv->data, c->yuv->linesize);

	/* the clip's own timing from its first frame, kept increasing */
	if (c->firstTs == AV_NOPTS_VALUE)
		c->firstTs = t;
	pts = t == AV_NOPTS_VALUE ? c->lastPts + 1 : av_rescale_q(t - c->firstTs, c->vin->time_base, c->venc->time_base);
	c->yuv->pts = c->lastPts = FFMAX(pts, c->lastPts + 1);

	percent = c->total > 0 ? FFMIN(100, c->count * 100L / c->total) : 0;
	if (percent != c->percent) {
		c->percent = percent;
		(*c->env)->CallVoidMethod(c->env, c->vp, c->updateProgress, percent);
		java_failed(c->env, "updateProgress");
	}
	return encode(c, c->venc, c->vout, c->yuv);
}

/* Resamples decoded sound (NULL flushes) into the fifo and encodes it in whole AAC frames */
static int audio_in(Clip *c, AVFrame *f)
{
	AVFrame *cv = av_frame_alloc();
	int ret = 0;

	if (!cv)
		return AVERROR(ENOMEM);
	cv->format = c->aenc->sample_fmt;
	cv->sample_rate = c->aenc->sample_rate;
	av_channel_layout_copy(&cv->ch_layout, &c->aenc->ch_layout);
	if (swr_convert_frame(c->swr, cv, f) >= 0 && cv->nb_samples > 0)
		av_audio_fifo_write(c->fifo, (void **)cv->data, cv->nb_samples);
	av_frame_free(&cv);

	while (ret >= 0 && (av_audio_fifo_size(c->fifo) >= c->aenc->frame_size || (!f && av_audio_fifo_size(c->fifo) > 0))) {
		AVFrame *out = av_frame_alloc();
		if (!out)
			return AVERROR(ENOMEM);
		out->nb_samples = FFMIN(av_audio_fifo_size(c->fifo), c->aenc->frame_size);
		out->format = c->aenc->sample_fmt;
		out->sample_rate = c->aenc->sample_rate;
		av_channel_layout_copy(&out->ch_layout, &c->aenc->ch_layout);
		if ((ret = av_frame_get_buffer(out, 0)) >= 0) {
			av_audio_fifo_read(c->fifo, (void **)out->data, out->nb_samples);
			out->pts = c->audioPts;
			c->audioPts += out->nb_samples;
			ret = encode(c, c->aenc, c->aout, out);
		}
		av_frame_free(&out);
	}
	return ret;
}

/* Sends a packet (NULL drains) to a decoder and handles its frames; damaged packets are skipped */
static int decode(Clip *c, AVCodecContext *dec, const AVPacket *pkt)
{
	int ret = 0;

	if (avcodec_send_packet(dec, pkt) < 0)
		return 0;
	while (ret >= 0 && avcodec_receive_frame(dec, c->frame) >= 0) {
		ret = dec == c->vdec ? video_frame(c) : audio_in(c, c->frame);
		av_frame_unref(c->frame);
	}
	return ret;
}

/* An AAC encoder, resampler and fifo for the sound; its stream is added only once they work */
static int open_audio(Clip *c)
{
	const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
	AVCodecContext *e;

	if (!codec || !(c->aenc = e = avcodec_alloc_context3(codec)))
		return ERR_OP_AUDIO_STREAM_INITIALISATION;
	e->sample_fmt = AV_SAMPLE_FMT_FLTP;
	e->sample_rate = c->adec->sample_rate;
	e->time_base = (AVRational){ 1, e->sample_rate };
	e->bit_rate = 128000;
	av_channel_layout_default(&e->ch_layout, c->adec->ch_layout.nb_channels);
	if (c->out->oformat->flags & AVFMT_GLOBALHEADER)
		e->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(e, codec, NULL) < 0
			|| swr_alloc_set_opts2(&c->swr, &e->ch_layout, e->sample_fmt, e->sample_rate,
				&c->adec->ch_layout, c->adec->sample_fmt, c->adec->sample_rate, 0, NULL) < 0
			|| swr_init(c->swr) < 0
			|| !(c->fifo = av_audio_fifo_alloc(e->sample_fmt, e->ch_layout.nb_channels, e->frame_size))
			|| !(c->aout = avformat_new_stream(c->out, NULL))
			|| avcodec_parameters_from_context(c->aout->codecpar, e) < 0)
		return ERR_OP_AUDIO_STREAM_INITIALISATION;
	c->aout->time_base = e->time_base;
	return 0;
}

/* An MP4 with H.264 (libx264) or else MPEG-4 part 2 video at the clip's size and rate, and AAC */
static int open_output(Clip *c, const char *path)
{
	const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
	AVRational fps = av_guess_frame_rate(c->in, c->vin, NULL);
	AVCodecContext *e;

	if (avformat_alloc_output_context2(&c->out, NULL, "mp4", path) < 0)
		return ERR_OP_INITIALISATION;
	if (!codec)
		codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
	if (!codec || !(c->venc = e = avcodec_alloc_context3(codec)))
		return ERR_OP_VID_STREAM_INITIALISATION;
	e->width = c->w;
	e->height = c->h;
	e->pix_fmt = AV_PIX_FMT_YUV420P;
	e->framerate = fps.num > 0 && fps.den > 0 ? fps : (AVRational){ 30, 1 };
	e->time_base = av_inv_q(e->framerate);
	e->sample_aspect_ratio = c->vdec->sample_aspect_ratio;
	e->bit_rate = 4L * c->w * c->h;
	if (c->out->oformat->flags & AVFMT_GLOBALHEADER)
		e->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	av_opt_set(e->priv_data, "preset", "veryfast", 0);
	if (avcodec_open2(e, codec, NULL) < 0 || !(c->vout = avformat_new_stream(c->out, NULL))
			|| avcodec_parameters_from_context(c->vout->codecpar, e) < 0)
		return ERR_OP_VID_STREAM_INITIALISATION;
	c->vout->time_base = e->time_base;

	if (c->adec && (c->audioErr = open_audio(c)))
		avcodec_free_context(&c->aenc);
	if (avio_open(&c->out->pb, path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(c->out, NULL) < 0)
		return ERR_OP_INITIALISATION;
	return 0;
}

/* Develops the clip; returns 0 or a fatal code, leaving an audio problem in c->audioErr */
static int develop_clip(Clip *c, const char *inPath, const char *outPath)
{
	int ret = 0, v, a;

	if (open_input(inPath, &c->in))
		return ERR_FILE_OPEN;
	if ((v = av_find_best_stream(c->in, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0)
		return ERR_VID_STREAM_NOT_FOUND;
	c->vin = c->in->streams[v];
	if ((ret = open_decoder(c->vin, &c->vdec, ERR_VID_CODEC_NOT_FOUND, ERR_VID_CODEC_COULD_NOT_OPEN)))
		return ret;
	if (c->look->audio) {
		if ((a = av_find_best_stream(c->in, AVMEDIA_TYPE_AUDIO, -1, v, NULL, 0)) < 0)
			c->audioErr = ERR_AUDIO_STREAM_NOT_FOUND;
		else if ((c->audioErr = open_decoder(c->ain = c->in->streams[a], &c->adec,
				ERR_AUDIO_CODEC_NOT_FOUND, ERR_AUDIO_CODEC_COULD_NOT_OPEN)))
			avcodec_free_context(&c->adec);
	}

	/* 4:2:0 video needs even sizes */
	c->w = c->vdec->width & ~1;
	c->h = c->vdec->height & ~1;
	if (c->w <= 0 || c->h <= 0)
		return ERR_VID_CODEC_NOT_SUPPORTED;
	c->frame = av_frame_alloc();
	c->rgb = picture(AV_PIX_FMT_RGBA, c->w, c->h);
	c->yuv = picture(AV_PIX_FMT_YUV420P, c->w, c->h);
	c->pkt = av_packet_alloc();
	c->opkt = av_packet_alloc();
	if (!c->frame || !c->rgb || !c->yuv || !c->pkt || !c->opkt
			|| ((layerW != c->w || layerH != c->h) && make_layers(c->w, c->h)))
		return ERR_MEM_ALLOCATION;
	if (!(c->toYuv = sws_getContext(c->w, c->h, AV_PIX_FMT_RGBA, c->w, c->h, AV_PIX_FMT_YUV420P,
			SWS_BILINEAR, NULL, NULL, NULL)))
		return ERR_INITIALISATION;
	if ((ret = open_output(c, outPath)))
		return ret;

	while (ret >= 0 && !killed && av_read_frame(c->in, c->pkt) >= 0) {
		if (c->pkt->stream_index == v)
			ret = decode(c, c->vdec, c->pkt);
		else if (c->aenc && c->pkt->stream_index == c->ain->index)
			ret = decode(c, c->adec, c->pkt);
		av_packet_unref(c->pkt);
	}
	if (killed)
		return ERR_INITIALISATION;	/* a fatal code, so a stopped develop never counts as done */
	if (ret < 0 || decode(c, c->vdec, NULL) < 0 || encode(c, c->venc, c->vout, NULL) < 0
			|| (c->aenc && (decode(c, c->adec, NULL) < 0 || audio_in(c, NULL) < 0
				|| encode(c, c->aenc, c->aout, NULL) < 0))
			|| av_write_trailer(c->out) < 0)
		return ERR_OP_INITIALISATION;
	return 0;
}

static void close_clip(Clip *c)
{
	avcodec_free_context(&c->vdec);
	avcodec_free_context(&c->adec);
	avcodec_free_context(&c->venc);
	avcodec_free_context(&c->aenc);
	avformat_close_input(&c->in);
	if (c->out) {
		avio_closep(&c->out->pb);
		avformat_free_context(c->out);
	}
	sws_freeContext(c->toRgb);
	sws_freeContext(c->toYuv);
	swr_free(&c->swr);
	if (c->fifo)
		av_audio_fifo_free(c->fifo);
	av_frame_free(&c->frame);
	av_frame_free(&c->rgb);
	av_frame_free(&c->yuv);
	av_packet_free(&c->pkt);
	av_packet_free(&c->opkt);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

JNIEXPORT jobject JNICALL Java_com_galvaren_iSupr8_videoProcessing_VideoProcessor_naGetVideoDetails(
		JNIEnv *env, jobject thiz, jstring path)
{
	AVFormatContext *ic = NULL;
	jobject details = NULL;
	const char *p;
	int v;

	if (!path)
		return NULL;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	v = open_input(p, &ic) ? -1 : av_find_best_stream(ic, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	if (v >= 0) {
		AVStream *st = ic->streams[v];
		AVRational fps = av_guess_frame_rate(ic, st, NULL);
		/* whole seconds, at least 1 so that a still or a short clip can be developed */
		int64_t seconds = ic->duration == AV_NOPTS_VALUE ? 0 : (ic->duration + AV_TIME_BASE / 2) / AV_TIME_BASE;
		jclass cls = (*env)->FindClass(env, "com/galvaren/iSupr8/videoProcessing/JNIVideoDetails");
		jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIII)V");

		details = (*env)->NewObject(env, cls, init, st->codecpar->width, st->codecpar->height,
				(jint)FFMAX(seconds, 1), fps.num > 0 && fps.den > 0 ? (jint)lrint(av_q2d(fps)) : 0);
	}
	avformat_close_input(&ic);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return details;
}

JNIEXPORT jint JNICALL Java_com_galvaren_iSupr8_videoProcessing_VideoProcessor_naMyLoadImages(
		JNIEnv *env, jobject thiz, jobject assets, jint w, jint h)
{
	int ret = read_art(env, assets);

	if (w <= 0 || h <= 0)
		return ERR_INITIALISATION;
	return make_layers(w, h) ? ERR_MEM_ALLOCATION : ret;
}

JNIEXPORT jint JNICALL Java_com_galvaren_iSupr8_videoProcessing_VideoProcessor_naProcess(
		JNIEnv *env, jobject thiz, jstring inPath, jobject stock, jobject preset, jstring outPath, jlong totalFrames)
{
	Look k;
	Clip c = { .env = env, .vp = thiz, .look = &k, .total = totalFrames, .percent = -1,
		.firstTs = AV_NOPTS_VALUE, .lastPts = -1 };
	const char *in = (*env)->GetStringUTFChars(env, inPath, NULL);
	const char *out = (*env)->GetStringUTFChars(env, outPath, NULL);
	int ret, written;

	killed = 0;
	read_look(env, stock, preset, &k);
	c.updateProgress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateProgress", "(I)V");
	ret = develop_clip(&c, in, out);
	written = c.out && c.out->pb;
	close_clip(&c);
	if (ret && written)
		remove(out);	/* no half-developed file is left behind */
	(*env)->ReleaseStringUTFChars(env, inPath, in);
	(*env)->ReleaseStringUTFChars(env, outPath, out);
	return ret ? ret : c.audioErr;
}

/* bitmap2 is the same still: VideoProcessor.processStill passes it twice */
JNIEXPORT jint JNICALL Java_com_galvaren_iSupr8_videoProcessing_VideoProcessor_naProcessStill(
		JNIEnv *env, jobject thiz, jobject bitmap, jobject bitmap2, jobject stock, jobject preset)
{
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	int w = call_int(env, bitmap, bc, "getWidth");
	int h = call_int(env, bitmap, bc, "getHeight");
	int row = call_int(env, bitmap, bc, "getRowBytes");
	jmethodID toBuffer = (*env)->GetMethodID(env, bc, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
	jmethodID fromBuffer = (*env)->GetMethodID(env, bc, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
	size_t size = (size_t)row * h;
	uint8_t *px;
	Look k;

	/* only ARGB_8888, whose buffer bytes are R, G, B, A */
	if (w <= 0 || h <= 0 || row != w * 4)
		return ERR_VID_CODEC_NOT_SUPPORTED;
	if (((layerW != w || layerH != h) && make_layers(w, h)) || !(px = malloc(size)))
		return ERR_MEM_ALLOCATION;
	read_look(env, stock, preset, &k);
	(*env)->CallVoidMethod(env, bitmap, toBuffer, (*env)->NewDirectByteBuffer(env, px, size));
	if (!(*env)->ExceptionCheck(env)) {
		develop(px, w, h, row, &k, 1, 0);
		(*env)->CallVoidMethod(env, bitmap, fromBuffer, (*env)->NewDirectByteBuffer(env, px, size));
	}
	free(px);
	return java_failed(env, "copying the still's pixels") ? ERR_INITIALISATION : 0;
}

JNIEXPORT jint JNICALL Java_com_galvaren_iSupr8_development_DevelopingActivity_killProcess(JNIEnv *env, jobject thiz)
{
	killed = 1;
	return 0;
}
