/*
 * Backs a dialog with three modes, picked by the "type" custom parameter: put an event into a
 * queue, create a per-app quick queue, or delete app queues. afterCreateNewData reads that
 * parameter to show the fields for the mode and fill its combo, and save() reads it again when OK
 * is clicked to run addEvent, addQueue or deleteQueue. Each of these methods checks the form
 * values and stops with a tip on bad input. On success it writes evt_queue_config, calls
 * EvtCacheHelper.removeEvtQueue, returns "1", "2" or "3" to the parent and closes. beforeF7Select
 * and propertyChanged keep the chosen event consistent with the chosen queue.
 */
package kd.bos.bec.devops.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;

public class EventQueueConfigAddPlugin  extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Control keys on the form; the add-queue inputs sit in FLEXPANELAP1 and the delete-queue
     * inputs in FLEXPANELAP2, so the panels are toggled together with the fields.
     */
    private static final String BTNOK = "btnok";

    private static final String BTNCANCEL = "btncancel";
    
    private static final String QUEUETYPE = "queuetype";
    
    private static final String EVENT = "event";
    
    private static final String APP = "app";
    
    private static final String APPS = "apps";


    /**
     * Values of the "type" custom parameter; save() dispatches on the same values, so the visible
     * fields always match the method that runs.
     */
    private static final String ADDEVENT = "addevent";
    
    private static final String ADDQUEUE = "addqueue";
    
    private static final String DELETEQUEUE = "deletequeue";
    
    private static final String FLEXPANELAP1 = "flexpanelap1";
    
    private static final String FLEXPANELAP2 = "flexpanelap2";

    @Override
    public void afterCreateNewData(EventObject e) {
    	// Hidden before the branch, so APP stays hidden when the type matches none of the three
    	// modes.
    	this.getView().setVisible(false, APP);
    	//获取自定义参数，用于判断打开的窗口变更
    	FormShowParameter showParameter = this.getView().getFormShowParameter();
    	String operateType = showParameter.getCustomParam("type");
    	if(ADDEVENT.equals(operateType)) {
    		this.getView().setVisible(false, APP);
    		this.getView().setVisible(true, EVENT);
    		this.getView().setVisible(true, QUEUETYPE);
    		this.getView().setVisible(false, FLEXPANELAP1);
    		this.getView().setVisible(false, APPS);
    		this.getView().setVisible(false, FLEXPANELAP2);
    		//下拉框取值
    		DynamicObjectCollection objs = QueryServiceHelper.query("evt_queue_config", "id,type,name,appnum",null);
     		ComboEdit queueTypes = this.getControl(QUEUETYPE);
     		List<ComboItem> items = new ArrayList<>(2);
     		for(DynamicObject obj : objs) {
     			ComboItem comboItem = new ComboItem();
     			comboItem.setValue(obj.getString("id"));
     			comboItem.setCaption(new LocaleString(obj.getString("name")));
     			items.add(comboItem);
     		}
     		queueTypes.setComboItems(items);
    	}else if(ADDQUEUE.equals(operateType)){
    		this.getView().setVisible(true, APP);
    		this.getView().setVisible(false, EVENT);
    		this.getView().setVisible(false, QUEUETYPE);
    		this.getView().setVisible(true, FLEXPANELAP1);
    		this.getView().setVisible(false, APPS);
    		this.getView().setVisible(false, FLEXPANELAP2);
    	}else if(DELETEQUEUE.equals(operateType)) {
    		// The two fixed ids are left out, so only app queues can be offered for deletion.
    		DynamicObjectCollection objs = QueryServiceHelper.query("evt_queue_config", "appnum",
                    new QFilter[] { new QFilter("id", QCP.not_in,  new Long[] { 1901635425638819840L, 1901635369443534848L })});
     		ComboEdit apps = this.getControl(APPS);
     		List<ComboItem> items = new ArrayList<>(2);
     		// The set removes duplicate appnum values, e.g. two rows with appnum "fi" give a
     		// single "fi" item.
     		Set<String> appSet = new HashSet<>(2);
     		if(null !=objs  && objs.size() >0) {
     			for(DynamicObject obj : objs) {
     				appSet.add(obj.getString("appnum"));
     			}
     		}
     		for(String app : appSet) {
     			ComboItem comboItem = new ComboItem();
     			comboItem.setValue(app);
     			comboItem.setCaption(new LocaleString(app));
     			items.add(comboItem);
     		}
     		apps.setComboItems(items);
     		this.getView().setVisible(true, APPS);
     		this.getView().setVisible(false, APP);
    		this.getView().setVisible(false, EVENT);
    		this.getView().setVisible(false, QUEUETYPE);
    		this.getView().setVisible(false, FLEXPANELAP1);
    		this.getView().setVisible(true, FLEXPANELAP2);
    	}
    }
    


    @Override
    public void registerListener(EventObject e) {
        // Only btnok leads to save(); the F7 hook on EVENT lets beforeF7Select narrow the event
        // list.
        this.addClickListeners(new String[] { BTNOK, BTNCANCEL });
        BasedataEdit fieldEdit = this.getView().getControl(EVENT);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(key.equalsIgnoreCase(BTNOK)) {
            save();
        }
    }

    public void itemClick(ItemClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(key.equalsIgnoreCase(BTNOK)) {
            save();
        }
    }
    
    
    private void save() {
    	try {
    		FormShowParameter showParameter = this.getView().getFormShowParameter();
        	String operateType = showParameter.getCustomParam("type");
        	if(ADDEVENT.equals(operateType)) {
        		addEvent();
        	}else if(ADDQUEUE.equals(operateType)){
        		addQueue();
        	}else if(DELETEQUEUE.equals(operateType)) {
        		deleteQueue();
        	}			
		} catch (Throwable exp) {
			// The dialog stays open with the reason, since nothing was saved.
			this.getView().showErrorNotification(String.format(ResManager
					.loadKDString("保存失败，原因：%s", "EventQueueConfigAddPlugin_16", "bos-bec-formplugin", new Object[0]), exp.getMessage()));
		}
	}
    
    private void deleteQueue() {
    	// The value is one comma-joined string; a leading comma is stripped before the split, e.g.
    	// ",fi,hr" becomes ["fi","hr"].
    	String apps = (String)this.getModel().getValue(APPS);
    	if(StringUtils.isEmpty(apps)) {
    		this.getView().showTipNotification(ResManager
    				.loadKDString("请选择“业务应用”。", "EventQueueConfigAddPlugin_8", "bos-bec-formplugin", new Object[0]),1000);
    		return;
    	}
    	if (',' == apps.charAt(0)) {
    		apps = apps.substring(1);
        }
    	String[] appsArr = apps.split("\\,");
    	// Both filters must match, so queues with the two fixed ids are never deleted, even if
    	// their appnum is among the selection.
    	QFilter[] qFilters = new QFilter[]{
    			new QFilter("appnum", QCP.in, appsArr),
    			new QFilter("id", QCP.not_in,  new Long[] { 1901635425638819840L, 1901635369443534848L })
    	};
    	DeleteServiceHelper.delete("evt_queue_config", qFilters);
    	EvtCacheHelper.removeEvtQueue();
    	// The parent tells the modes apart by this code: "1" from addEvent, "2" from addQueue, "3"
    	// here.
    	this.getView().returnDataToParent("3");
    	this.getView().close();
    }
    
    private void addEvent() {
    	String queueType = (String)this.getModel().getValue(QUEUETYPE);
    	// An empty combo value gives a null id and the tip below, so Long.valueOf only runs on a
    	// chosen queue id.
    	Long id = StringUtils.isEmpty(queueType) ? null : Long.valueOf(queueType);
    	if(id==null) {
    		this.getView().showTipNotification(ResManager
    				.loadKDString("请选择“队列”。", "EventQueueConfigAddPlugin_0", "bos-bec-formplugin", new Object[0]),2000);
    		return;
    	}
    	if (this.getModel().getValue(EVENT) == null) {
    		this.getView().showTipNotification(ResManager
    				.loadKDString("请选择“事件”。", "EventQueueConfigAddPlugin_10", "bos-bec-formplugin", new Object[0]),2000);
    		return;
    	}
    	DynamicObject event = (DynamicObject) this.getModel().getValue(EVENT);
    	String eventId = String.valueOf(event.get("id"));
    	// Loads the target queue with its entryentity rows; each row refers to one event.
    	DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("evt_queue_config"));
        DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
        if(entities==null) {
        	return;
        }
        // With 8 rows already present, size 8 > 7 rejects the add, so an "urgent" queue holds at
        // most 8 events. Other types have no limit here.
        if(entities.size()>7 && "urgent".equals(dyn.getString("type"))) {
        	this.getView().showTipNotification(ResManager
            		.loadKDString("单个快队列最多支持添加8个事件。", "EventQueueConfigAddPlugin_2", "bos-bec-formplugin", new Object[0]));
        	return;
        }
        // A match on the target queue ends the method. That guarantees the target is not in
        // idRepeatSet further down.
        for (DynamicObject entity : entities) {
                if (eventId.equals(entity.getDynamicObject("event").getString("id"))) {
                	this.getView().showTipNotification(ResManager
                    		.loadKDString("请勿重复添加事件。", "EventQueueConfigAddPlugin_1", "bos-bec-formplugin", new Object[0]),1000);
                    return;
                }
        }
        // When the target is the fixed id 1901635369443534848, the event is rejected if its source
        // app already owns an app queue. This matches addQueue, which moves an app's events out of
        // that queue when the app queue is created.
        if(id.equals(1901635369443534848L)) {
        	DynamicObject dynEvent = BusinessDataServiceHelper.loadSingle(Long.valueOf(eventId), EntityMetadataCache.getDataEntityType("evt_event"));
        	DynamicObject appDyn = dynEvent.getDynamicObject("source");
        	if(appDyn != null && WfUtils.isNotEmpty(appDyn.getString("id"))) {
        		String appNum = BizAppServiceHelp.getAppNumByAppId(appDyn.getString("id"));
        		if(WfUtils.isNotEmpty(appNum)) {
        			// Compares appnum case-insensitively against every non-fixed queue. The
        			// finally block closes the DataSet even on the early return inside the loop.
        			DataSet ds = QueryServiceHelper.queryDataSet("GetEventQueueConfig", "evt_queue_config", "appnum", new QFilter[] {
            				new QFilter("id", QCP.not_in,  new Long[] {1901635425638819840L , 1901635369443534848L })
            		}, null);
            		try {
            			while (ds != null && ds.hasNext()) {
                            Row row = ds.next();
                            if(appNum.equalsIgnoreCase(row.getString("appnum"))) {
                            	this.getView().showTipNotification(ResManager
                                		.loadKDString("该事件所属应用已经存在分应用队列，不支持移动到公共快队列，请重新选择。", "EventQueueConfigAddPlugin_14", "bos-bec-formplugin", new Object[0]));
                            	return;
                            }
                        }
            		}finally {
            			if (ds != null) {
            				ds.close();
            			}
            		}
        		}
        	}
        }
        //查询事件是否已经添加 
        Set<Long> idRepeatSet = new HashSet<>(1);
        // Collects every queue whose entries already hold this event. None of them is the target,
        // because of the duplicate check above.
        DataSet ds = QueryServiceHelper.queryDataSet("GetEventQueueConfig", "evt_queue_config", "id", new QFilter[] {
        		new QFilter("entryentity.event", QCP.equals, Long.valueOf(eventId))
        },null);
		try {
			while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                idRepeatSet.add(row.getLong("id")); 
            }
		}finally {
			if (ds != null) {
				ds.close();
			}
		}
        // The new row copies the event reference and stamps sourcetype "0", the current user and
        // the current time.
        DynamicObject detail = new DynamicObject(entities.getDynamicObjectType());
        detail.set("event", event);
        detail.set("sourcetype", "0");
        detail.set("modifier", RequestContext.get().getCurrUserId());
        detail.set("modifydate", WfUtils.now());
        entities.add(detail);
        List<DynamicObject> dyns = new ArrayList<>(8);
        dyns.add(dyn);
        // Strips this event from every other queue found. Saving them together with the target
        // moves the event instead of copying it. The iterator's remove avoids a
        // ConcurrentModificationException.
        for(Long idRepeat : idRepeatSet) {
        	DynamicObject repeatQueue = BusinessDataServiceHelper.loadSingle(idRepeat, EntityMetadataCache.getDataEntityType("evt_queue_config"));
        	DynamicObjectCollection repeatEntities = repeatQueue.getDynamicObjectCollection("entryentity");
        	if(repeatEntities!=null) {
        		for (Iterator<DynamicObject> it = repeatEntities.iterator(); it.hasNext();) {
        		    DynamicObject entity = it.next();
                    if (eventId.equals(entity.getDynamicObject("event").getString("id"))) {
                        it.remove();
                    }
        		}
        	}
        	dyns.add(repeatQueue);
        }
        // A single save call covers the target queue first and then each stripped queue.
        SaveServiceHelper.save(dyns.toArray(new DynamicObject[dyns.size()]));
        EvtCacheHelper.removeEvtQueue();
        this.getView().returnDataToParent("1");
        this.getView().close();
    }
    
    private void addQueue() {
    	DynamicObject app = (DynamicObject)this.getModel().getValue(APP);
    	String appNum = null==app?null:(String)app.get("number");
    	String appId = null==app?null:(String) app.get("id");
    	if(StringUtils.isEmpty(appNum) || StringUtils.isEmpty(appId)) {
    		this.getView().showTipNotification(ResManager
    		.loadKDString("请添加业务应用。", "EventQueueConfigAddPlugin_4", "bos-bec-formplugin", new Object[0]),1000);
    		return;
    	}
		//appId 字段 masterid 关联主版本appid 多版本场景下取父应用appnum
    	DynamicObject child = QueryServiceHelper.queryOne("bos_devportal_bizapp", "masterid", new QFilter[] { new QFilter("id", QCP.equals,  appId  )});
        if (!StringUtils.isEmpty(child.getString("masterid"))) {
        	DynamicObject parent = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number,id", new QFilter[] { new QFilter("id", QCP.equals,  child.getString("masterid")   )});
        	if(null != parent) {
        		appNum = parent.getString("number");
        		appId = parent.getString("id");
            	if(StringUtils.isEmpty(appNum) || StringUtils.isEmpty(appId)) {
            		this.getView().showTipNotification(ResManager
            		.loadKDString("请添加业务应用。", "EventQueueConfigAddPlugin_4", "bos-bec-formplugin", new Object[0]),1000);
            		return;
            	}
        	}
        	
        }
		// App numbers rejected for app queues; the match ignores case, so "WF" is refused as well.
		if("wf".equalsIgnoreCase(appNum) || "bec".equalsIgnoreCase(appNum) 
				|| "wfs".equalsIgnoreCase(appNum) || "wftask".equalsIgnoreCase(appNum) || "bpm".equalsIgnoreCase(appNum)) {
			this.getView().showTipNotification(ResManager
            		.loadKDString("流程服务下的应用不支持创建分应用队列。", "EventQueueConfigAddPlugin_15", "bos-bec-formplugin", new Object[0]),1000);
            return;
		}		
		//查询是否有重复应用
    	QFilter[] qFilters = new QFilter[]{ 
            		new QFilter("id", QCP.not_in,  new Long[] { 1901635425638819840L , 1901635369443534848L })
            		};
    	// Lists the existing app queues, without the two fixed ids, for the limit and the
    	// duplicate check.
    	DynamicObjectCollection objs = QueryServiceHelper.query("evt_queue_config","id,type,appnum", qFilters);
    	if(objs!=null) {
    		// With 10 app queues present, 10 >= 10 rejects the add, so at most 10 exist.
    		if(objs.size()>=10) {
    			this.getView().showTipNotification(ResManager
                		.loadKDString("最多允许添加10个应用队列。", "EventQueueConfigAddPlugin_9", "bos-bec-formplugin", new Object[0]),1000);
                return;
    		}
    		for(DynamicObject obj:objs) {
    			if(appNum!=null &&  appNum.equals(obj.getString("appnum"))) {
        			this.getView().showTipNotification(ResManager
                    		.loadKDString("请勿重复添加该队列。", "EventQueueConfigAddPlugin_5", "bos-bec-formplugin", new Object[0]),1000);
                    return;
        		}
    		}
    	}
    	List<DynamicObject> dyns = new ArrayList<>(1);
    	DynamicObject dyn = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_queue_config"));
    	// For appNum "fi" the number becomes "fi##kd.bos.bec.engine.job_queue_urgent", and the
    	// name comes from the localized "%s_快队列" pattern.
    	dyn.set("number", appNum+"##kd.bos.bec.engine.job_queue_urgent");
    	dyn.set("name", String.format(ResManager
            		.loadKDString("%s_快队列", "EventQueueConfigAddPlugin_7", "bos-bec-formplugin", new Object[0]),appNum));
    	dyn.set("type", "urgent");
    	dyn.set("appnum", appNum);
    	dyns.add(dyn);
    	boolean ifUpdateQuick = false;
    	// The app id is looked up again from the resolved number. For a versioned app this is the
    	// parent's id, which is what the event source is matched on.
    	String source = BizAppServiceHelp.getAppIdByAppNumber(appNum);
    	if(!StringUtils.isEmpty(source)) {
    		//应用有效，查询事件，匹配事件
    		QFilter filter[] = new QFilter[] {
        			new QFilter("source", QCP.equals, source)
        	};
        	DynamicObjectCollection objEvents = QueryServiceHelper.query("evt_event", "id", filter);
        	if(objEvents!=null && objEvents.size()>0) {
        		Set<Long> eventIds = new HashSet<>(objEvents.size());
        		for(DynamicObject  objEvent : objEvents) {
        			eventIds.add(objEvent.getLong("id"));
        		}
        		//从系统快队列移动到应用快队列
        		DynamicObject dynQuick = BusinessDataServiceHelper.loadSingle(1901635369443534848L, EntityMetadataCache.getDataEntityType("evt_queue_config"));
                DynamicObjectCollection entitiesQuick = dynQuick.getDynamicObjectCollection("entryentity");
                if(entitiesQuick!=null)
                	for (Iterator<DynamicObject> it = entitiesQuick.iterator(); it.hasNext();) {
                		DynamicObject entry =  it.next();
                		if(eventIds.contains(entry.getDynamicObject("event").getLong("id"))) {
                			 DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");
                			 DynamicObject detail = new DynamicObject(entities.getDynamicObjectType());
                			 detail.set("event", entry.getDynamicObject("event"));
                			 detail.set("sourcetype", "0");
                			 detail.set("modifier", RequestContext.get().getCurrUserId());
                			 detail.set("modifydate", WfUtils.now());
                			 entities.add(detail);
                			 it.remove();
                			 ifUpdateQuick = true;
                		}
                }
                // The fixed queue is saved only if at least one entry was moved out of it.
                if(ifUpdateQuick) {
                	dyns.add(dynQuick);
                }
        	}
    	}

    	// The new queue and, if changed, the fixed queue are written in one save call.
    	SaveServiceHelper.save(dyns.toArray(new DynamicObject[dyns.size()]));
        EvtCacheHelper.removeEvtQueue();
    	this.getView().returnDataToParent("2");
        this.getView().close();
    	
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// For either fixed queue id no filter is set, so any event can be picked. For any other
		// queue the list shows only events whose source is that queue's app.
		String fieldKey = evt.getProperty().getName();
        String queuetype = (String) this.getModel().getValue(QUEUETYPE);
        if (EVENT.equals(fieldKey)) {//系统队列系列队列添加所有事件、普通队列只允许添加自己队列的事件
        	if(!"1901635425638819840".equals(queuetype) && !"1901635369443534848".equals(queuetype)) {
        		QFilter qFilter = null;
        		try {
					// The id string from the combo is passed to loadSingle as is. A null or stale
					// id fails here and ends in the catch below.
					DynamicObject dyn = BusinessDataServiceHelper.loadSingle(queuetype, EntityMetadataCache.getDataEntityType("evt_queue_config"));
					qFilter = new QFilter("source", QCP.equals, BizAppServiceHelp.getAppIdByAppNumber(dyn.getString("appnum")));
				} catch (Throwable exp) {
					// No queue chosen, or it is gone: the picker does not open unfiltered.
					this.getView().showTipNotification(ResManager
							.loadKDString("请选择“队列”。", "EventQueueConfigAddPlugin_0", "bos-bec-formplugin", new Object[0]),2000);
					evt.setCancel(true);
					return;
				}
                // The event picker is expected to open as a list, so its show parameter is cast to
                // ListShowParameter to carry the filter.
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
        	}
        }
		
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (QUEUETYPE.equals(propName)) {//非系统队列时清空当前选择的事件
        	// beforeF7Select filters only when the picker opens. An event picked before switching
        	// to an app queue could belong to another app, so it is cleared here. Switching to a
        	// fixed queue keeps it, because those accept any event.
        	if(!"1901635425638819840".equals(this.getModel().getValue(QUEUETYPE)) && !"1901635369443534848".equals(this.getModel().getValue(QUEUETYPE))) {
                this.getModel().setValue(EVENT, null);
            } 
        }
    }
}
