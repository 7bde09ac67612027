#!/usr/bin/env bash
# Builds the stand-in native library of the payment SDK for this machine: target/native/libmposnative.so.
set -e
cd "$(dirname "$0")/../.."
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" stubs/payment/mposnative.c -o target/native/libmposnative.so
