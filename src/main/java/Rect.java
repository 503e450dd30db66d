/**
 * Holds a rectangle's left, top, width and height as public, mutable fields.
 */
public final class Rect {

  public int left;
  //  每个值占2字节  0x   00   00 8000
  //                    左     上  宽  高
  public int top;
  public short width;
  public short height;

  public Rect(int x, int y, int w, int h) {
    // Casting to short keeps only the low 16 bits, so 70000 becomes 4464 even in the int fields.
    left = (short)x;
    top = (short)y;
    width = (short)w;
    height = (short)h;
  }
  
  public Rect() {
  }
}
