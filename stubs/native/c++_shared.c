/*
 * Stand-in for libc++_shared, the C++ runtime that the map engine library is linked against and that
 * NativeMapView, Router and routing.Build load before it. The engine stand-in (hdmmapcore/) is C and needs
 * none, so this library is empty.
 */
