package kd.bos.bec.engine.cache;

public class EvtCacheHelper {
}
