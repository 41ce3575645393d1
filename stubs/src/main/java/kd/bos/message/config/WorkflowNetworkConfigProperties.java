// Stand-in for the platform, written from the project's calls.
package kd.bos.message.config;

public class WorkflowNetworkConfigProperties {
    private static String url(String path) {
        return System.getProperty("bec.doc.base", "http://localhost:8080/doc") + path;
    }

    public static String getHandleEventUrl() { return url("/bec/handleEvent"); }

    public static String getEvtCalculateUserIdsUrl() { return url("/bec/calculateUserIds"); }

    public static String getParseExpressionUrl() { return url("/wf/parseExpression"); }

    public static String getRelationServiceUrl() { return url("/wf/relationService"); }
}
