/*
 * Abstract base class for items that holds a name, an item id, a grade, a tier, a kind and a skill
 * list. getId returns kind, not itemId. The skill list grows by replacing the array each time a
 * skill is added.
 */
package unnamed;

public abstract class ItemBase {
    protected String name;
    protected int itemId;
    protected int grade;
    protected int tier;
    private int[] skills;
    private int kind;

    public ItemBase() {
        // Starting with an empty array lets getSkills return a non-null value before any skill is
        // added.
        this.skills = new int[0];
    }

    public final void setKind(final int kind) {
        this.kind = kind;
    }

    public final int getId() {
        return this.kind;
    }

    public final String getName() {
        return this.name;
    }

    public final int[] getSkills() {
        return this.skills;
    }

    public final void addSkill(final int value) {
        // The field is replaced with the array returned by UiUtil.appendInt.
        this.skills = UiUtil.appendInt(this.skills, value);
    }

    public final int getTier() {
        return this.tier;
    }

    public final void setTier(final int tier) {
        this.tier = tier;
    }

    public final int getItemId() {
        return this.itemId;
    }

    public final void setItemId(final int itemId) {
        this.itemId = itemId;
    }

    public final int getGrade() {
        return this.grade;
    }
}
