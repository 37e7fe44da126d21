/*
 * Stand-in for a serial port's modem-control lines, preloaded (LD_PRELOAD) into the JVM.
 * A pseudo-terminal has no such lines, so the kernel refuses TIOCMGET and TIOCMSET on it and
 * jssc's setParams, setRTS and setDTR fail. Where the kernel refuses them, this answers from
 * a stored value instead. Every other ioctl is passed on unchanged.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

static int lines;

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...);
	va_list ap;
	va_start(ap, request);
	int *arg = va_arg(ap, int *);
	va_end(ap);
	if (!real_ioctl)
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
	int result = real_ioctl(fd, request, arg);
	if (result == -1 && (errno == ENOTTY || errno == EINVAL)) {
		if (request == TIOCMGET) {
			*arg = lines;
			return 0;
		}
		if (request == TIOCMSET) {
			lines = *arg;
			return 0;
		}
	}
	return result;
}
