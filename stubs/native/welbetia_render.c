/* Stand-in for libwelbetia_render.so: an empty library, since no Java code calls into it. */
