// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
