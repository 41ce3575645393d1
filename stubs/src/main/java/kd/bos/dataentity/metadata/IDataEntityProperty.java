// Stand-in for the platform, written from the project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
