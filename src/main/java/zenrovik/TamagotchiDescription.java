package zenrovik;

/**
 * The pet's four values and the rules on them. The pet wants an action while the value that it
 * raises is below its maximum and the pet is alive; it is dead when satiety or drink has fallen to
 * 0 or below. Each inc raises its value by INC_STEP, not past the maximum, and then saves.
 */
public abstract class TamagotchiDescription {

    public static final int MAX_VALUE = 100;
    public static final int INC_STEP = 10;

    protected int m_nSatiety;
    protected int m_nDrink;
    protected int m_nMood;
    protected int m_nEducation;

    /**
     * This stores the four values where the pet is kept.
     */
    protected abstract void save() throws Exception;

    public int getSatiety() {
        return m_nSatiety;
    }

    public int getMaxSatiety() {
        return MAX_VALUE;
    }

    public int getDrink() {
        return m_nDrink;
    }

    public int getMaxDrink() {
        return MAX_VALUE;
    }

    public int getMood() {
        return m_nMood;
    }

    public int getMaxMood() {
        return MAX_VALUE;
    }

    public int getEducation() {
        return m_nEducation;
    }

    public int getMaxEducation() {
        return MAX_VALUE;
    }

    public boolean isDead() {
        return m_nSatiety <= 0 || m_nDrink <= 0;
    }

    public boolean isWantEat() {
        return !isDead() && m_nSatiety < getMaxSatiety();
    }

    public boolean isWantDrink() {
        return !isDead() && m_nDrink < getMaxDrink();
    }

    public boolean isWantPlay() {
        return !isDead() && m_nMood < getMaxMood();
    }

    public boolean isWantStudy() {
        return !isDead() && m_nEducation < getMaxEducation();
    }

    public void incSatiety() throws Exception {
        m_nSatiety = Math.min(m_nSatiety + INC_STEP, getMaxSatiety());
        save();
    }

    public void incDrink() throws Exception {
        m_nDrink = Math.min(m_nDrink + INC_STEP, getMaxDrink());
        save();
    }

    public void incMood() throws Exception {
        m_nMood = Math.min(m_nMood + INC_STEP, getMaxMood());
        save();
    }

    public void incEducation() throws Exception {
        m_nEducation = Math.min(m_nEducation + INC_STEP, getMaxEducation());
        save();
    }
}
