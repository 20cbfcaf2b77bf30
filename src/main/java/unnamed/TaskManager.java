/*
 * Keeps the task log as two lists keyed by taskId, pending and finished, and changes them through
 * commands read by handleCommand. Pending always holds an id-0 entry at index 0: the constructor
 * and clearTasks add it first, adding id 0 again replaces it in place, and removeTask refuses id
 * 0. describeTasks skips that entry, and the two getters return array snapshots holding the same
 * TaskInfo objects.
 */
package unnamed;

import java.util.Vector;

public final class TaskManager implements CommandHandler
{

	private Vector pendingTasks = new Vector();

	private Vector finishedTasks = new Vector();

	/**
	 * Static, so every TaskManager shares it; here only setMainTask sets it.
	 */
	public static String mainTask = "";

	public TaskManager()
	{
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.taskId = 0;
		taskInfo.displayName = "诛仙";
		addUnfinished(taskInfo);
	}

	/**
	 * An entry with the same id is replaced where it stands, keeping list order; a new id is
	 * appended.
	 */
	public final void addUnfinished(TaskInfo taskInfo)
	{
		boolean containId = false;
		for(int i = 0; i < pendingTasks.size(); i++)
		{
			TaskInfo dataTask = (TaskInfo)pendingTasks.elementAt(i);
			if (dataTask.taskId == taskInfo.taskId)
			{
				containId = true;
				pendingTasks.setElementAt(taskInfo, i);
				return;
			}
		}
		if (!containId)
		{
			pendingTasks.addElement(taskInfo);
		}
	}

	public final void addFinished(TaskInfo taskInfo)
	{
		boolean containId = false;
		for (int i = 0; i < finishedTasks.size(); i++)
		{
			TaskInfo dataTask = (TaskInfo) finishedTasks.elementAt(i);
			if (dataTask.taskId == taskInfo.taskId)
			{
				containId = true;
				finishedTasks.setElementAt(taskInfo, i);
				return;
			}
		}
		if (!containId)
		{
		    finishedTasks.addElement(taskInfo);
		}
	}

	public final String describeTasks()
	{
		String taskDes = "";
		// Stops above index 0 to leave out the id-0 entry. Pending [0, A, B] with finished [C]
		// gives "<未完>:B/n <未完>:A<已完 >:C", and a null detailText shows as "null".
		for (int i = pendingTasks.size() - 1; i > 0; i--) {
			TaskInfo task = (TaskInfo) pendingTasks.elementAt(i);
			if (i > 1)
				taskDes = taskDes + "<未完>:" + task.detailText + "/n ";
			else
				taskDes = taskDes + "<未完>:" + task.detailText;
		}
		for (int i = finishedTasks.size() - 1; i >= 0; i--)
		{
			TaskInfo task = (TaskInfo) finishedTasks.elementAt(i);
			if (i > 0)
				taskDes = taskDes + "<已完 >:" + task.detailText + "/n ";
			else
				taskDes = taskDes + "<已完 >:" + task.detailText;
		}
		
		return taskDes;
	}

	public final TaskInfo[] getPendingTasks()
	{
		TaskInfo[] result = new TaskInfo[pendingTasks.size()];
		pendingTasks.copyInto(result);
		return result;
	}

	public final TaskInfo[] getFinishedTasks()
	{
		TaskInfo[] result = new TaskInfo[finishedTasks.size()];
		finishedTasks.copyInto(result);
        return result;
	}

	private void removeTask(int taskId)
	{
		if (taskId == 0)
			return;
		for (int i = 0; i < pendingTasks.size(); i++)
		{
			TaskInfo task = (TaskInfo) pendingTasks.elementAt(i);
			if (task.taskId == taskId)
			{
				pendingTasks.removeElementAt(i);
				return;
			}
		}
	}

	public final void clearTasks()
	{
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.taskId = 0;
		taskInfo.displayName = "诛仙";
		pendingTasks.removeAllElements();
		addUnfinished(taskInfo);
	}

	/**
	 * Each command reads its arguments from ctx in a fixed order, such as name before id for
	 * addTask; unrecognised commands do nothing.
	 */
	public final void handleCommand(ScriptContext ctx, String command) {
		if (command.equals("addTask"))
		{
			String taskName = ctx.readString();
			int taskId = ctx.readInt();
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.taskId = taskId;
			taskInfo.displayName = taskName;
			addUnfinished(taskInfo);
			return;
		}
		if (command.equals("delectTask"))
		{
			int taskId = ctx.readInt();
			removeTask(taskId);
			if (taskId == 0)
					return;
			for (int i = 0; i < finishedTasks.size(); i++)
			{
				TaskInfo task = (TaskInfo) finishedTasks.elementAt(i);
				if (task.taskId == taskId)
				{
					finishedTasks.removeElementAt(i);
					return;
				}
			}
			return;
		}
		if (command.equals("setExplain"))
		{
			String taskExplain = ctx.readString();
			int taskId = ctx.readInt();
			int i = 0;
			int size = this.pendingTasks.size();
			while (i < size)
			{
				// Each pass takes a fresh snapshot, but its elements are the stored objects, so
				// setting detailText changes the pending entry; finished entries are not searched.
				TaskInfo task = getPendingTasks()[i];
				if (task.taskId == taskId)
				{
					task.detailText = taskExplain;
					return;
				}
				i++;
			}
			return;
		}
		if (command.equals("setMainTask"))
		{
			mainTask = ctx.readString();
			return;
		}
		if (command.equals("setFinishTask"))
		{
			TaskInfo task = null;
			
			int taskId = ctx.readInt();
			int i = 0;
			while (true)
			{
				if (i >= pendingTasks.size()) {
					break;
				}
				TaskInfo task2 = (TaskInfo) pendingTasks.elementAt(i);
				if (task2.taskId == taskId)
				{
					task = task2;
					break;
				}
				i++;
			}
			// An id that is not pending has nothing to finish.
			if (task != null)
				this.addFinished(task);
			// The copy goes to finished first, replacing any finished entry with the same id, then
			// leaves pending; a task with id 0 is copied but stays pending.
			removeTask(taskId);
			return;
		} 
	}
}
