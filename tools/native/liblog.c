/* Shim for Android's liblog, which SQLCipher's Android build logs to: the messages are dropped. */
#include <stdarg.h>
int __android_log_vprint(int p, const char *t, const char *f, va_list a) { return 0; }
int __android_log_print(int p, const char *t, const char *f, ...) { return 0; }
int __android_log_write(int p, const char *t, const char *m) { return 0; }
