/*
 * Holds a grid map in one int array and answers movement checks against it. load decodes a packed
 * int stream into that array: one header value, then a barrier layer of one int per cell, then an
 * entry block of ENTRY_SIZE ints per cell (code, occupant type, occupant hash code). checkMove
 * tests the row, column or corner next to a rectangular mover through checkLine, checkColumn and
 * checkDiagonal, which all read slot 0 of the entry block via getCellValue. A blocking cell may
 * also link the mover and that cell's occupant to each other through placeOccupant. fillRect,
 * fillPattern, clearArea and place write entry slots for rectangles of cells.
 */
package obranor.actor;

import obranor.game.GameCanvas;

/*
 * 第一个:0代表该点数据为空,-1表示有阻碍，非0整型表示阻碍类型
 * 第二个:Occuoant类型
 * 第三个:Occuoant的Hashcode
 * */
public class MapArray
{
  /**
   * Passed as the key argument of getCellValue and fillRect, which both ignore it.
   */
  public static final Byte KIND_HUMAN = new Byte((byte) 1);
  public static final Byte KIND_FIXITY = new Byte(( byte ) 2);
  public static final Byte KIND_CELL = new Byte((byte) 3);
  /**
   * A positive encoded value packs a cell code and a value as cellCode*ENCODE_OFFSET + value.
   */
  public static final int ENCODE_OFFSET = 40000;
  /**
   * Ints per cell in the entry block: slot 0 is the code, slot 1 the occupant type, slot 2 the
   * occupant hash code.
   */
  public static final int ENTRY_SIZE = 3;
  /**
   * Layout is index 0 for the header, then layerSize barrier ints, then dataSize entry ints; load
   * builds it, so every other method needs load to run first.
   */
  private int[] cells = null;
  private int width;
  private int height;
  private int depth;
  private int headerSize;
  private int layerSize;
  private int dataSize;

  public MapArray()
  {
  }

  /**
   * Reads the stream in a fixed order: version, width, height, depth, one skipped value, the
   * header, a barrier count with its encoded barriers, then an occupant count with its pairs. An
   * array shorter than that throws ArrayIndexOutOfBoundsException.
   */
  public void load(int[] data)
  {
    int idx = 0;
    int version = data[idx++];
    width = data[idx++];
    height = data[idx++];
    depth = data[idx++];
    headerSize = 1;
    layerSize = width * height;
    dataSize = width * height * ENTRY_SIZE;
    cells = new int[headerSize + layerSize + dataSize];
    for (int i = 0; i < cells.length; i++)
    {
      cells[i] = 0;
    }
    int magic = data[idx++];
    cells[0] = data[idx++];
    int barrierCount = data[idx++];
    for (int i = 0; i < barrierCount; i++)
    {
      int encoded = data[idx++];
      int cx = 0, cy=0, value = 0;
      // For a negative barrier the absolute value is the cell code itself and the cell gets -1.
      // Cell codes use height+1 per column: with height 10, code 23 gives x 23/11=2 and y 23%11=1.
      if (encoded < 0)
      {
        cx = Math.abs(encoded) / (height+1);
        cy = Math.abs(encoded) % (height+1);
        value = -1;
      }else
      {
        // Example with height 10: 920007 gives cell code 23 and value 7, so cell (2,1) stores 7 at
        // index 1+2*10+1=22.
        int cellCode = encoded / ENCODE_OFFSET;
        value = encoded % ENCODE_OFFSET;
        cx = cellCode / (height+1);
        cy = cellCode % (height+1);
      }
      cells[headerSize + (cx*height + cy)] = value;
    }
    int occuNum = data[idx++];
    // occuNum counts ints, not pairs: each pass reads two ints while i steps by 2, so 6 reads
    // three pairs and an odd count such as 5 also reads three.
    for (int i = 0; i < occuNum;i += 2)
    {//两个为一组
      int encoded = data[idx++];
      int type = data[idx++];//Occuoant类型
      int cx = 0, cy=0, value = 0;
      if (encoded < 0)
      {
        // Unlike the barrier case, a negative occupant value is divided by ENCODE_OFFSET before
        // its cell code is taken.
        encoded = encoded/ENCODE_OFFSET;
        cx = Math.abs(encoded) / (height+1);
        cy = Math.abs(encoded) % (height+1);
        value = -1;
      }else
      {
        int cellCode = encoded/ENCODE_OFFSET;
        value = encoded % ENCODE_OFFSET;
        cx = cellCode / (height+1);
        cy = cellCode % (height+1);
      }
      // Only slots 0 and 1 are written here; slot 2, the hash code, stays 0, so placeOccupant
      // links nothing for these cells until place or fillPattern sets it.
      int index = headerSize+layerSize + (cx*height + cy)*ENTRY_SIZE;
      cells[index] = value;
      cells[index+1] = type;
    }
  }

  public int cell(int idx)
  {
    return cells[idx];
  }

  public void setCell(int idx, int val)
  {
    cells[idx] = val;
  }

  public int getHeight()
  {
    return height;
  }

  public int getDepth()
  {
    return depth;
  }

  public int getLayerSize()
  {
    return layerSize;
  }

  public int getDataSize()
  {
    return dataSize;
  }

  public int getHeaderSize()
  {
    return headerSize;
  }

  public int getWidth()
  {
    return width;
  }

  /**
   * 此处true和false有点迷惑,请自行弄清楚(Y值递增)
   * 返回0表示可放置,1表示越界,2表示被阻挡
   */
  public byte checkMove(Occupant mover, byte direction, Point pos,
                        int spanY, int spanX, int quantity)
  {
    // Even directions test one side: 0 the row below (y+), 2 the column to the left (x-), 4 the
    // row above (y-), 6 the column to the right (x+). Odd directions combine their two
    // neighbouring sides with the corner cell, and && stops at the first failed check, so the
    // later checks and their links are skipped. The bounds use 1 and the span, not quantity. A
    // direction outside 0 to 7 returns 0.
    switch (direction)
    {
      case 0:
        // With quantity 1, the new bottom row pos.y+spanY must stay below height.
        if (pos.y > (height - spanY - 1))
        {
          return 1;
        } else if (checkLine(mover, true, pos, spanY, spanX, quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 1:
        // Example for direction 1 with height 20 and spanY 2: pos.y 18 is out of bounds, while 17
        // goes on to the x check.
        if (pos.y > (height - spanY - 1))
        {
          return 1;
        } else if (pos.x < 1)
        {
          return 1;
        } else if (checkLine(mover, true, pos, spanY, spanX, quantity) == true
            && checkColumn(mover, true, pos, spanY, spanX, quantity) == true
            && checkDiagonal(mover, 1, pos, spanY, spanX,
                             quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 2:
        if (pos.x < 1)
        {
          return 1;
        } else if (checkColumn(mover, true, pos, spanY, spanX, quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 3:
        if (pos.x < 1)
        {
          return 1;
        } else if (pos.y < 1)
        {
          return 1;
        } else if (checkLine(mover, false, pos, spanY, spanX, quantity) == true
            && checkColumn(mover, true, pos, spanY, spanX, quantity) == true
            && checkDiagonal(mover, 2, pos, spanY, spanX,
                             quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 4:
        if (pos.y < 1)
        {
          return 1;
        } else if (checkLine(mover, false, pos, spanY, spanX, quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 5:
        // With width 12 and spanX 3, pos.x may be at most 8, so the new right column 11 stays on
        // the grid.
        if (pos.x > (width - spanX - 1))
        {
          return 1;
        } else if (pos.y < 1)
        {
          return 1;
        } else if (checkLine(mover, false, pos, spanY, spanX, quantity) == true
            && checkColumn(mover, false, pos, spanY, spanX, quantity) == true
            && checkDiagonal(mover, 3, pos, spanY, spanX,
                             quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 6:
        if (pos.x > (width - spanX - 1))
        {
          return 1;
        } else if (checkColumn(mover, false, pos, spanY, spanX, quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
      case 7:
        if (pos.x > (width - spanX - 1))
        {
          return 1;
        } else if (pos.y > (height - spanY - 1))
        {
          return 1;
        } else if (checkLine(mover, true, pos, spanY, spanX, quantity) == true
            && checkColumn(mover, false, pos, spanY, spanX, quantity) == true
            && checkDiagonal(mover, 4, pos, spanY, spanX,
                             quantity) == true)
        {
          return 0;
        } else
        {
          return 2;
        }
    }
    return 0;
  }

  /**
   * 检查与pos相邻的一行格子
   *
   * @param bottom  true检查y增大的一侧,false检查y减小的一侧
   */
  private boolean checkLine(Occupant mover, boolean bottom, Point pos, int spanY,
                            int spanX, int quantity)
  {
    // Scans spanX cells from pos.x. The bottom row is pos.y+spanY+quantity-1 and the top row is
    // pos.y-quantity. Off-grid cells read -100, which never blocks, so bounds come only from
    // checkMove.
    int cx = 0, cy = 0;
    for (int i = 0; i < spanX; i++)
    {
      cx = pos.x + i;
      if (bottom == true)
      {
        cy = pos.y + spanY + (quantity - 1);
        if (checkCell(mover, getCellValue(KIND_CELL, cx, cy, 0), cx, cy) ==
            false)
        {
          return false;
        }
        continue;
      } else
      {
        cy = pos.y - quantity;
      }
      if (checkCell(mover, getCellValue(KIND_CELL, cx, cy, 0), cx, cy) ==
          false)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * A null mover counts as blocked. -1 and any positive code block and also link the mover to the
   * cell's occupant; 0 and other negatives, including the off-grid -100, are free.
   */
  public boolean checkCell(Occupant mover, int cellValue, int x, int y)
  {
    if (mover == null)
      return false;
    if (cellValue == -1)
    {
      placeOccupant(mover, x, y);
      return false;
    } else
    {
      if (cellValue > 0)
      {
        placeOccupant(mover, x, y);
        return false;
      } else
        return true;
    }
  }

  /**
   * Uses the same classification as checkCell, but with no mover and no linking.
   */
  public boolean isBlocking(int cellValue)
  {
    if (cellValue == -1)
    {
      return true;
    }
    if (cellValue > 0)
    {
      return true;
    }
    return false;
  }

  /**
   * 将(x,y)格子上的Occuoant与mover互相链接
   */
  private void placeOccupant(Occupant mover, int x, int y)
  {
    // Only reached for cells on the grid, because off-grid reads give -100 and checkCell does not
    // call this for them.
    int type = getCellValue(KIND_CELL, x, y, 1);//类型
    int hcode = getCellValue(KIND_CELL, x, y, 2);//Hashcode
    // A hash code of 0 marks a cell with no occupant, so nothing is linked.
    if (hcode == 0)
      return;
    // Type 1 is looked up among actors and type 2 among items; any other type links nothing. Each
    // link is made in both directions so both sides see each other.
    if (type == 1)
    {//Human
      Unit human = GameCanvas.gameData.getActorById(hcode);
      if (human == null)
      {
        System.out.println("Class MapArray:Human is Null(Hashcode:" + hcode +
                           ") ");
      } else
      {
        mover.link(human);
        human.link(mover);
      }
    } else if (type == 2)
    {//Actor
      Actor item = GameCanvas.gameData.
          getItemById(hcode);
      if (item == null)
      {
        System.out.println("Class MapArray:Fixity is Null(Hashcode:" +
                           hcode + ") ");
        // This extra lookup only reports whether the id belongs to an actor instead; it never
        // links.
        if (GameCanvas.gameData.
            getActorById(hcode) != null)
        {
          System.out.println("Class MapArray:Fixity should be Human(Hashcode:" +
                             hcode + ") ");
        }
      } else
      {
        mover.link(item);
        item.link(mover);
      }
    }
  }

  /**
   * 越界时返回-100
   *
   * @param key  暂时不理会吧
   * @param idx   哪一层ENTRY_SIZE
   */
  public int getCellValue(Byte key, int cellX, int cellY, int idx)
  {

    if (cellX >= width || cellY >= height || cellX < 0 || cellY < 0)
    {
      return -100;
    }
    // Equals (cellX*height+cellY)*ENTRY_SIZE, the same offset load uses; with height 10, cell
    // (2,1) gives 63, and idx then picks the slot.
    int entryOffset = ( (cellX * height + (cellY + 1)) * ENTRY_SIZE) - ENTRY_SIZE;

    return cell(headerSize + layerSize + entryOffset + idx);
  }

  /**
   * 检查与pos相邻的一列格子
   *
   * @param left true检查x减小的一侧,false检查x增大的一侧
   */
  private boolean checkColumn(Occupant mover, boolean left, Point pos,
                              int spanY, int spanX, int quantity)
  {
    int cx = 0, cy = 0;
    // Scans spanY rows from pos.y. The left column is pos.x-quantity and the right column is
    // pos.x+spanX+quantity-1.
    for (int i = 0; i < spanY; i++)
    {
      if (left == true)
        cx = pos.x - quantity;
      else
        cx = pos.x + spanX + ( (quantity - 1));
      cy = pos.y + i;
      if (checkCell(mover, getCellValue(KIND_CELL, cx, cy, 0), cx, cy) ==
          false)
        return false;
    }
    return true;
  }

  /**
   * 检查四个角之一的格子,direction为1-4
   */
  private boolean checkDiagonal(Occupant mover, int direction, Point pos,
                                int spanY, int spanX, int quantity)
  {
    int cx = 0, cy = 0;
    if (direction == 1) //LEFT BOTTOM
    {
      cx = pos.x - quantity;
      cy = pos.y + spanY + (quantity - 1);
    } else if (direction == 2) //TOP LEFT
    {
      cx = pos.x - quantity;
      cy = pos.y - quantity;
    } else if (direction == 3) //TOP RIGHT
    {
      cx = pos.x + spanX + (quantity - 1);
      cy = pos.y - quantity;
    } else if (direction == 4) //BOTTOM RIGHT
    {
      cx = pos.x + spanX + (quantity - 1);
      cy = pos.y + spanY + (quantity - 1);
    }
    if (checkCell(mover, getCellValue(KIND_CELL, cx, cy, 0), cx, cy) ==
        false)
      return false;
    return true;
  }

  /**
   * 左上第一格填firstCode,其余格子填code
   *
   * @param key  暂时不理会吧
   * @param idx   哪一层,>=0
   */
  public void fillRect(Byte key, int cellX, int cellY, int idx, int firstCode,
                       int spanX, int spanY, int code)
  {
    // Nothing is range-checked: a y past the height lands in the next column's entries.
    int entryBase = getLayerSize() + getHeaderSize();
    for (int x = 0; x < spanX; x++)
    {
      for (int y = 0; y < spanY; y++)
      {
        // Example: height 10, cellX 2, cellY 1, idx 1 and x=y=0 give entryBase+63+1, the type slot
        // of cell (2,1).
        int mapIndex = entryBase +
            ( ( (x + cellX) * getHeight() + (y + cellY + 1)) * ENTRY_SIZE - ENTRY_SIZE + idx);
        // Only the top-left cell of the rectangle, at (cellX,cellY), gets firstCode.
        if (x == 0 && y == 0)
        {
          setCell(mapIndex, firstCode);
        } else
        {
          setCell(mapIndex, code);
        }
      }
    }
  }

  public void fillPattern(Byte key, Point pos, int spanX, int spanY,
                          int[] firstCode, int[] code)
  {
    // Arrays of any other length are ignored without an error. Each pass writes one slot across
    // the whole rectangle, so each cell gets its code, type and hash code from index 0, 1 and 2.
    if (firstCode.length == ENTRY_SIZE && code.length == ENTRY_SIZE)
    {
      for (int i = 0; i < firstCode.length; i++)
      {
        fillRect(key, pos.x, pos.y, i, firstCode[i], spanX, spanY, code[i]);
      }
    }
  }

  /**
   * 重置以pos为起点的区域
   */
  public void clearArea(Point pos, int spanX, int spanY)
  {
    // Sets slots 0 and 2 to 0 and slot 1 to -1, so the area is free and placeOccupant finds a hash
    // code of 0 there.
    for (int i = 0; i < ENTRY_SIZE; i++)
    {
      int mapCode = 0;
      if (i == 1)
        mapCode = -1;
      fillRect(KIND_CELL, pos.x, pos.y, i, mapCode, spanX, spanY, mapCode);
    }
  }

  /**
   * 地图放置
   */
  public void place(int mapCode, int hashCode, byte type, Point pos, int spanX,
                    int spanY)
  {
    // The top-left cell keeps mapCode and every other cell gets -1, so those cells block. All
    // cells share type and hash code, so any of them links to the same occupant.
    int[] firstCode = new int[]
        {
        mapCode, type, hashCode};
    int[] code = new int[]
        {
        -1, type, hashCode};
    // Writes through the grid that GameData.getGrid() returns, not through this instance.
    GameData.getGrid().fillPattern(KIND_CELL, pos, spanX, spanY, firstCode, code);
  }
}
