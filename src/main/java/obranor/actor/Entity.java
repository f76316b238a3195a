package obranor.actor;

public interface Entity
{

  public int getTypeId();

  public byte getState();

  public void reset();

  public boolean isReady();

  public boolean isHittable();

  /**
   * Delivers a hit from source: the name of the skill and its attack and random power.
   */
  public void handle(Entity source, String skillName, int attackPower, int randPower);
}
