/*
 * Stand-in for the inpout32 I/O port driver (a device driver, not rebuilt here).
 * It holds a 64 KiB I/O port space: Out32 stores the byte at the address, Inp32 reads it back.
 * When INPOUT32_PORTS names a file, the port space is that file mapped shared (made 64 KiB if
 * shorter), so the drawer's sensor bit can be set from outside while a program runs.
 */
#include <fcntl.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define PORT_SPACE 0x10000

static unsigned char memory[PORT_SPACE];
static unsigned char *ports;

static unsigned char *port_space(void)
{
	if (ports == NULL) {
		const char *file = getenv("INPOUT32_PORTS");
		int fd = file ? open(file, O_RDWR | O_CREAT, 0644) : -1;
		struct stat st;
		ports = memory;
		if (fd >= 0) {
			if (fstat(fd, &st) == 0 && st.st_size < PORT_SPACE)
				ftruncate(fd, PORT_SPACE);
			void *mapped = mmap(NULL, PORT_SPACE, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
			if (mapped != MAP_FAILED)
				ports = mapped;
			close(fd);
		}
	}
	return ports;
}

short Inp32(short address)
{
	return port_space()[(unsigned short)address];
}

void Out32(short address, short value)
{
	port_space()[(unsigned short)address] = (unsigned char)value;
}
