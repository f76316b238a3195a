/*
 * Keeps Move objects and their names in two parallel arrays and finds a Move by its name.
 */
package obranor.actor;

/**
 * 一类路走法的集合
 */
class Registry
{
  private int index = 0;
  private int ownerId = -1;
  private Move[] items = null;
  private String[] keys = null;

  public Registry()
  {
  }

  public void setIndex(int val)
  {
    index = val;
  }

  public int getIndex()
  {
    return index;
  }

  public void setOwnerId(int val)
  {
    ownerId = val;
  }

  public int getOwnerId()
  {
    return ownerId;
  }

  /**
   * Grows both arrays by one on each add and copies their contents, so each add costs time in
   * proportion to the size; the key is node.getName() taken at add time.
   */
  public void add(Move node)
  {
    if (items == null)
    {
      items = new Move[1];
      items[0] = node;
      keys = new String[1];
      keys[0] = node.getName();
    }else
    {
      Move[] updItems = new Move[items.length + 1];
      String[] updKeys = new String[keys.length + 1];
      for(int i  = 0;i < items.length; i ++)
      {
        updItems[i] = items[i];
        updKeys[i] = keys[i];
      }
      updItems[updItems.length-1] = node;
      updKeys[updKeys.length-1] = node.getName();

      items = new Move[updItems.length];
      keys = new String[updKeys.length];
      for(int i  = 0;i < updItems.length; i ++)
      {
        items[i] = updItems[i];
        keys[i] = updKeys[i];
      }
    }
  }

  /**
   * Linear search that returns the first match, so with duplicate names the earliest add wins, and
   * null when nothing matches. keys is null until the first add.
   */
  public Move find(String key)
  {
    for(int i = 0;i < keys.length; i ++)
    {
      if(keys[i].equals(key))
      {
        return items[i];
      }
    }
    return null;
  }
}
