/*
 * Contract for map occupants: a kind, a type id, and linking with another occupant.
 */
package obranor.actor;

public interface Occupant
{
  public static final byte STATE_IDLE = 0;
  public static final byte STATE_ACTIVE = 1;

  public byte getKind();

  public void link(Occupant other);

  public int getTypeId();
}
