/*
 * Keeps an inventory as three parallel arrays that are always changed together: row ids, a
 * one-element Vector holding each row's item, and a unit count per row. add appends one row per
 * unit and moves it into id order. Removal drops a row once its count reaches zero, then renumbers
 * the rows after it so each id equals its position and matches its item's kind. Most lookups find
 * the row whose id equals the given kind, but countByKind and reduceCount match on the item's
 * record id instead.
 */
package unnamed;

import java.util.Vector;

public final class ItemTable {
  /**
   * add and reindexFrom both assign ids equal to row positions.
   */
  public int[] ids = new int[0];
  /**
   * Each slot is a Vector whose first element is the row's item; only element 0 is read here.
   */
  private Vector[] entries = new Vector[0];
  /**
   * Units per row; add sets 1 and removal subtracts from it.
   */
  private int[] counts = new int[0];

  public final void clear() {
    ids = new int[0];
    entries = new Vector[0];
    counts = new int[0];
  }

  /**
   * Adds count separate entries, each with count 1. The first entry holds the given item and every
   * further entry its own copy, so each item's kind is the index of its own entry.
   */
  public final void add(ItemBase item, int count) {
    item.setItemId(item.getItemId());
    for (int i = 0; i < count; i++) {
      // The new id is the current length, which is the index the appended row takes; adding 2
      // units to an empty table gives ids 0 and then 1.
      ids = UiUtil.appendInt(ids, ids.length);
      // The first unit stores the caller's object itself, and later units get fresh copies, so no
      // two rows share an item.
      if (i > 0)
        item = copyOf(item);
      item.setKind(ids.length - 1);
      counts = UiUtil.appendInt(counts, 1);
      Vector[] old = entries;
      ItemBase value = item;
      Vector[] next = new Vector[old.length + 1];
      System.arraycopy(old, 0, next, 0, old.length);
      next[next.length - 1] = new Vector();
      next[next.length - 1].addElement(value);
      entries = next;
      // Runs once per unit, so the row just appended moves into id order before the next one is
      // added.
      insertSorted();
    }
  }

  /**
   * Raises by one the tier of the item whose row id equals kind; an unknown kind changes nothing.
   */
  public final void incrementTier(int kind, int delta) {
    for (int i = 0; i < ids.length; i++) {
      if (kind != ids[i])
        continue;
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      item.tier++;
      return;
    }
  }

  public final ItemBase getItem(int kind) {
    for (int i = 0; i < ids.length; i++) {
      if (kind != ids[i])
        continue;
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      return item;
    }
    return null;
  }

  public final int getTier(int kind) {
    for (int i = 0; i < ids.length; i++) {
      if (kind != ids[i])
        continue;
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      return item.getTier();
    }
    return -1;
  }

  public final int getRecordId(int kind) {
    for (int i = 0; i < ids.length; i++) {
      if (kind != ids[i])
        continue;
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      return item.getItemId();
    }
    return -1;
  }

  /**
   * Matches each item's record id rather than its row id, so it counts the units loaded from that
   * record.
   */
  public final int countByKind(int kind) {
    int count = 0;
    for (int i = 0; i < ids.length; i++) {
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      if (kind != item.getItemId())
        continue;
      count++;
    }
    return count;
  }

  /**
   * Returns 0 when no row has this id.
   */
  public final int getCount(int kind) {
    int count = 0;
    for (int i = 0; i < ids.length; i++) {
      if (kind != ids[i])
        continue;
      count = counts[i];
      break;
    }
    return count;
  }

  public final void addSkill(int kind, int value) {
    for (int i = 0; i < ids.length; i++) {
      if (kind != ids[i])
        continue;
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      item.addSkill(value);
      return;
    }
  }

  public final String getName(int kind) {
    // The -1 from getRecordId marks an unknown kind, and it also yields null for an item whose own
    // record id is -1.
    if (getRecordId(kind) != -1) {
      return (getItem(kind)).getName();
    } else {
      return null;
    }
  }

  /**
   * Finds the first row whose item came from record kind and subtracts delta from its count. At
   * zero or below, the row is removed and the later rows are renumbered. Because add gives each
   * unit its own row with count 1, a delta of 1 removes one unit.
   */
  public final void reduceCount(int kind, int delta) {
    int i = 0;
    while (i < ids.length) {
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      if (item.getItemId() != kind) {
        i++;
      } else {
        counts[i] -= delta;
        if (counts[i] <= 0) {
          ids = UiUtil.removeIntAt(ids, i);
          counts = UiUtil.removeIntAt(counts, i);
          entries = UiUtil.removeVectorAt(entries, i);
          reindexFrom(i);
          return;
        }
        break;
      }
    }
  }

  /**
   * Works like reduceCount, but finds the row by equals against target.
   */
  public final void removeRecord(ItemBase target, int delta) {
    int i = 0;
    while (i < ids.length) {
      ItemBase item = (ItemBase) (entries[i]).elementAt(0);
      if (item.equals(target)) {
        counts[i] -= delta;
        if (counts[i] <= 0) {
          ids = UiUtil.removeIntAt(ids, i);
          counts = UiUtil.removeIntAt(counts, i);
          entries = UiUtil.removeVectorAt(entries, i);
          reindexFrom(i);
          return;
        }
        break;
      } else {
        i++;
      }
    }
  }

  /**
   * A new object of the item's class loaded from the same row, with the same tier and skills.
   */
  private static ItemBase copyOf(ItemBase item) {
    ItemBase copy;
    // Any item that is not a WeaponInfo is rebuilt as an EquipItem.
    if (item instanceof WeaponInfo) {
      WeaponInfo weapon = new WeaponInfo();
      weapon.load(item.getItemId());
      copy = weapon;
    } else {
      EquipItem equipment = new EquipItem();
      equipment.load(item.getItemId());
      copy = equipment;
    }
    copy.setTier(item.getTier());
    int[] skills = item.getSkills();
    for (int i = 0; i < skills.length; i++) {
      copy.addSkill(skills[i]);
    }
    return copy;
  }

  /**
   * Moves the last row to the first position whose id is larger than its own, shifting the rows
   * from there one place right; if no id is larger, the row stays at the end. Example: ids [0,2,1]
   * give insertAt 1, the 2 shifts to index 2, and the result is [0,1,2].
   */
  private void insertSorted() {
    int newId = ids[ids.length - 1];
    int insertAt = -1;
    int i = 0;
    while (i < ids.length - 1) {
      if (newId < ids[i]) {
        insertAt = i;
        break;
      } else {
        i++;
      }
    }
    if (insertAt != -1) {
      // The last row is saved first because the shift loop overwrites it.
      Vector lastEntry = entries[entries.length - 1];
      int lastCount = counts[counts.length - 1];
      int j = ids.length - 1;
      while (j > insertAt) {
        ids[j] = ids[j - 1];
        counts[j] = counts[j - 1];
        entries[j] = entries[j - 1];
        j--;
      }
      ids[insertAt] = newId;
      entries[insertAt] = lastEntry;
      counts[insertAt] = lastCount;
    }
  }

  /**
   * Sets ids and item kinds equal to their positions from start to the end. Example: removing
   * index 1 from ids [0,1,2,3] leaves [0,2,3], which this turns into [0,1,2].
   */
  private void reindexFrom(int start) {
    if (start >= 0) {
      int i = start;
      while (i < ids.length) {
        ids[i] = i;
        ItemBase item = (ItemBase) (entries[i]).elementAt(0);
        item.setKind(i);
        i++;
      }
    }
  }
}
