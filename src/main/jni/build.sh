# Builds the app's JNI library and libffmpeg.so (no code, just Debian's FFmpeg): bash build.sh <outdir> <java.home>
set -e
out=$1
jdk=$2
libs="libavformat libavcodec libavutil libswscale libswresample"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags $libs) \
	"$(dirname "$0")"/*.c -o "$out/libffmpeg-video-processor.so" $(pkg-config --libs $libs) -lm
gcc -shared -fPIC -x c /dev/null -Wl,--no-as-needed $(pkg-config --libs $libs) -o "$out/libffmpeg.so"
