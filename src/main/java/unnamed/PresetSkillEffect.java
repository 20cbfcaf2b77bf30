/*
 * Skill effect whose effect name and variant start from Battle's defaults.
 */
package unnamed;

public final class PresetSkillEffect extends SkillEffect {
    public int level;

    public PresetSkillEffect() {
        effectName = Battle.defaultEffectName;
        effectVariant = Battle.defaultEffectVariant;
    }
}
