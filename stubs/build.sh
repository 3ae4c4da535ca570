#!/bin/sh
# Builds the stand-ins of stubs/ (see stubwm.c) into stubs/target. Argument: the JDK's home, for
# the JNI headers. The root pom.xml runs it before the modules are built.
set -e
cd "$(dirname "$0")"
mkdir -p target
JNI="-I$1/include -I$1/include/linux"
gcc -O2 -Wall -DSTUB_EXECUTABLE -o target/stubwm stubwm.c
gcc -O2 -Wall -shared -fPIC $JNI -o target/libstubwm.so stubwm.c
gcc -O2 -Wall -shared -fPIC $JNI -o target/libSITMarkAudioAnnotation.so stubwm.c
