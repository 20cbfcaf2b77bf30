/*
 * Holds a task id plus a name and description, preset to placeholder text.
 */
package unnamed;

public final class TaskInfo {
    public int taskId;

    public String displayName;
    public String detailText;

    public TaskInfo() {
        this.displayName = "名称";
        this.detailText = "任务说明";
    }
}
