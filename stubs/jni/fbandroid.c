/* Stand-in for the native cores: see README. Filled by the cores issue. */
#include <jni.h>
