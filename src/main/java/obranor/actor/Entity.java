package obranor.actor;

public interface Entity
{

  public int getScore();

  public byte getState();

  public void reset();

  public boolean isReady();

  public boolean isDone();

  /**
   * Carries a text message from source along with a grid cell position.
   */
  public void handle(Entity source, String msg, int cellX, int cellY);
}
