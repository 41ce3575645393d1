// Stand-in for the platform, written from the project's calls.
package kd.sdk.annotation;

public @interface SdkInternal {
}
