// Declares the framework parcelable for Debian's aidl, which ships no framework .aidl files.
package android.os;

parcelable ParcelFileDescriptor;
