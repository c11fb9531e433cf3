/* Shim for SQLCipher's Android build (bionic libc) loaded on glibc: the bionic-only symbols it imports,
   and the calls whose structures differ between the two (renamed in the .so by AndroidRes.java). */
#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <string.h>

int *__errno(void) { return &errno; }
size_t __strlen_chk(const char *s, size_t n) { return strlen(s); }
void android_set_abort_message(const char *m) {}
char __sF[3][256];

/* glibc keeps pthread_atfork in libc_nonshared.a only */
extern void *__dso_handle;
extern int __register_atfork(void (*)(void), void (*)(void), void (*)(void), void *);
int pthread_atfork(void (*p)(void), void (*a)(void), void (*c)(void)) { return __register_atfork(p, a, c, &__dso_handle); }

/* bionic's LP64 struct sigaction and 64-bit sigset_t */
struct bionic_sigaction { int flags; void (*handler)(int); unsigned long mask; void (*restorer)(void); };
int Sigaction(int sig, const struct bionic_sigaction *act, struct bionic_sigaction *old) {
  struct sigaction a = {0}, o;
  if (act) { a.sa_handler = act->handler; a.sa_flags = act->flags; memcpy(&a.sa_mask, &act->mask, sizeof act->mask); }
  int r = sigaction(sig, act ? &a : 0, old ? &o : 0);
  if (old && r == 0) { old->flags = o.sa_flags; old->handler = o.sa_handler; memcpy(&old->mask, &o.sa_mask, sizeof old->mask); old->restorer = 0; }
  return r;
}
int Sigfillset(unsigned long *set) { *set = ~0UL; return 0; }
int Sigdelset(unsigned long *set, int sig) { *set &= ~(1UL << (sig - 1)); return 0; }

#ifdef __aarch64__
/* bionic exports sigsetjmp, glibc only __sigsetjmp */
__asm__(".pushsection .text\n.globl sigsetjmp\n.type sigsetjmp, %function\nsigsetjmp:\n\tb __sigsetjmp\n.popsection\n");
#endif
