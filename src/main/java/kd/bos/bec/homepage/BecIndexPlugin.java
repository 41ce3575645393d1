/*
 * Home page plugin for the management center, adding label and vector control keys, four schema
 * ids and four handler-type names to the shared base. Every lifecycle and counting method here is
 * empty or returns zero or an empty map, and beforeBindData does not call refreshData, unlike the
 * consume card.
 */
package kd.bos.bec.homepage;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

/**
 * 管理中心主页
 */
@Deprecated
public class BecIndexPlugin extends AbstractBecIndexPlugin {

	protected static final String VECTORAP1 = "vectorap1";
	protected static final String LABELAP4 = "labelap4";
	protected static final String LABELAP3 = "labelap3";
	protected static final String LABELAP2 = "labelap2";
	protected static final String LABELAP = "labelap";
	/**
	 * These four schema ids are non-final statics, so code in the package or a subclass can
	 * reassign them for every instance at once.
	 */
	protected static String executePluginSchemaId = "0WJF//18OM6R";
	protected static String sendMessageSchemaId = "0WJEYHCA6QBD";
	protected static String executeOperationSchemaId = "0WJEPJ+TDSGJ";
	protected static String triggerHttpApiSchemaId = "0WJELBB8NECF";

	protected static final String TRIGGER_HTTP_API = "trigger-http-api",
			EVENT_EXECUTE_OPERATION = "event-execute-operation", EVENT_SEND_MESSAGE = "event-send-message",
			EVENT_EXECUTE_PLUGIN = "event-execute-plugin";

	public void initialize() {
	}

	@Override
	public void beforeBindData(EventObject e) {

	}
	@Override
	public void click(EventObject evt) {
	}

	protected void refreshData() {
	}

	protected Long getAnyTypeCount(String handlertype) {
		return 0L;
	}

	protected Long getConsumedEventCount() {
		return 0L;
	}

	public Map<String, Integer> getCount() {
		return Maps.newHashMap();
	}
}
