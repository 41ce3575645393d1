package kd.bos.bec.engine.utils;

public class StandardTips {
}
