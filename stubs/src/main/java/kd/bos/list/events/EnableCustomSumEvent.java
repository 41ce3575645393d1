// Stand-in for the platform, written from the project's calls.
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {
    private boolean enableCustomSum;
    public EnableCustomSumEvent(Object source) { super(source); }
    public void setEnableCustomSum(boolean b) { enableCustomSum = b; }
}
