/*
 * Skill effect entry with a level and name. The constructor fixes layer to 2, and setAliases sets
 * the inherited effect name and variant.
 */
package unnamed;

public final class NamedEntry extends SkillEffect {
    public int level;
    public String name;

    public NamedEntry(final int level) {
        this.level = level;
        this.layer = 2;
    }

    public final void setAliases(final String effectName, final String effectVariant) {
        this.effectName = effectName;
        this.effectVariant = effectVariant;
    }
}
