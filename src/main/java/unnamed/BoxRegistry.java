/*
 * Keeps a shared list of Hero actors and fixed-size tables of box flags, box labels and save
 * labels, all in static fields. Script code reaches the tables through handleCommand, which reads
 * its arguments from the ScriptContext in order and answers with setResult. Other code calls the
 * static helpers directly. An index at or past an array's length is logged, then ignored or
 * answered with false or -1.
 */
package unnamed;

import java.util.Vector;

public final class BoxRegistry implements CommandHandler {
    /**
     * Holds Hero objects; addActor keeps at most one entry per id.
     */
    public static Vector actors = new Vector();
    public static boolean[] boxOpened = new boolean[200];
    public static int[] boxLabels = new int[200];
    /**
     * resetBoxes does not clear these, so save labels survive a box reset.
     */
    private static int[] saveLabels = new int[50];

    public static void resetBoxes() {
        // New arrays replace the old ones, so every flag becomes false and every label 0.
        boxOpened = new boolean[200];
        boxLabels = new int[200];
    }

    public static boolean isBoxOpen(int boxIndex) {
        if (boxIndex >= boxOpened.length) {
            DebugLog.log("getBoxLabel wrong:" + boxIndex + " >=" + boxOpened.length);
            return false;
        }
        return boxOpened[boxIndex];
    }

    public static void openBox(int boxIndex) {
        if (boxIndex >= boxOpened.length) {
            DebugLog.log("openBox wrong:" + boxIndex + " >=" + boxOpened.length);
            return;
        }
        boxOpened[boxIndex] = true;
    }

    public static void clearActors() {
        actors.removeAllElements();
    }

    public static void removeActor(int heroId) {
        int index = findActorIndex(heroId);
        if (index != -1) {
            actors.removeElementAt(index);
        } else {
            DebugLog.log("removeActor 角色不存在" + heroId);
        }
    }

    /**
     * Duplicates are found by getId, not by object identity, so a second Hero with an id already
     * present is logged and not added.
     */
    public static void addActor(Hero hero) {
        int index = findActorIndex(hero.getId());
        if (index != -1) {
            DebugLog.log("重复添加角色:" + hero.name);
        } else {
            actors.addElement(hero);
        }
    }

    public static Hero getActor(int index) {
        int size = actors.size();
        // The valid range is 0 to size-1; on an empty list every index fails and null is returned.
        if (index < 0 || index > size - 1) {
            DebugLog.log("getActor 参数错误:" + index);
            return null;
        }
        return (Hero) actors.elementAt(index);
    }

    public static int actorCount() {
        return actors.size();
    }

    /**
     * Scans from the end and returns the last match, or -1 when no actor has the id.
     */
    public static int findActorIndex(int heroId) {
        int size = actors.size();
        for (int i = size - 1; i >= 0; i--) {
            Hero actor = (Hero) actors.elementAt(i);
            if (actor.getId() == heroId) {
                return i;
            }
        }
        return -1;
    }

    public final void handleCommand(ScriptContext context, String command) {
        int value;
        // Answers true when the box has not been opened; an index past the array answers false,
        // the same as an opened box.
        if (command.equals("isBoxClose")) {
            if ((value = context.readInt()) > boxOpened.length - 1) {
                context.setResult(false);
                DebugLog.log("宝箱的索引范围超出界限了:" + value + "最大容积:" + boxOpened.length);
                return;
            }
            context.setResult(!isBoxOpen(value));
        } else if (command.equals("getLabel")) {
            int label = context.readInt();
            if (label >= boxLabels.length) {
                DebugLog.log("getLabel wrong:" + label + " >=" + boxLabels.length);
                value = -1;
            } else {
                value = boxLabels[label];
            }
            context.setResult(value);
        } else if (command.equals("setLabel")) {
            // The value is read first, then the index, so the script must supply them in that
            // order: 7 followed by 12 stores 7 in boxLabels[12].
            value = context.readInt();
            int index = context.readInt();
            if (index < boxLabels.length) {
                boxLabels[index] = value;
            } else {
                DebugLog.log("setLabel wrong:" + index + " >=" + boxLabels.length);
            }
        } else {
            int index;
            if (command.equals("getSaveLabel")) {
                index = context.readInt();
                if (index >= saveLabels.length) {
                    DebugLog.log("getSaveLabel wrong:" + index + " >=" + saveLabels.length);
                    value = -1;
                } else {
                    value = saveLabels[index];
                }
                context.setResult(value);
            } else if (command.equals("setSaveLabel")) {
                value = context.readInt();
                index = context.readInt();
                if (index >= saveLabels.length) {
                    DebugLog.log("setSaveLabel wrong:" + index + " >=" + saveLabels.length);
                    return;
                }
                saveLabels[index] = value;
            }
        }
    }
}
