/*
 * Decodes two-byte UTF-16 units into chars, with the byte order either fixed at construction or
 * found from a leading mark. While the order is NONE, the first pair read is tested as a mark: a
 * mark sets big or little order and is dropped, and anything else sets little order and is decoded
 * as an ordinary char. Input advances two bytes per char, and a lone trailing byte is left unread
 * with an underflow result. implReset restores the constructed order, so a reused decoder detects
 * a mark again.
 */
package com.bravelin.util;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

//
// class MDSUnicodeDecoder
//


public class MDSUnicodeDecoder extends CharsetDecoder
{
  protected static final char BYTE_ORDER_MARK = (char)0xfeff;
  protected static final char REVERSED_MARK = (char)0xfffe;

  protected static final int NONE = 0;
  protected static final int BIG = 1;
  protected static final int LITTLE = 2;

  private final int expectedByteOrder;
  private int currentByteOrder;


  //-- Constructor -----------------------------------------------------

  public MDSUnicodeDecoder(Charset charset, int byteOrder)
  {
    // Each char costs two bytes, hence 0.5 chars per byte on average and at most 1.
    super(charset, 0.5f, 1.0f);
    this.currentByteOrder = this.expectedByteOrder = byteOrder;
  }


  //-- decodeLoop ------------------------------------------------------

  protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
  {
    CoderResult result;
    String decodedStr = "";
    int nextInputPosition = in.position();

    while (true)
    {
      try
      {
        if (in.remaining() <= 1)
        {
          result = CoderResult.UNDERFLOW;
          break;
        }

        char thisChar;
        boolean foundBom = false;

        int b1 = 0xff & in.get();
        int b2 = 0xff & in.get();

        // Byte order not yet known: look for a BOM in the first two bytes
        if (currentByteOrder == NONE)
        {
          // Reads the pair big-endian: bytes FF FE give 0xFFFE, the reversed mark, which means the
          // stream is little-endian.
          thisChar = (char)((b1 << 8) | b2);

          switch (thisChar)
          {
            case BYTE_ORDER_MARK:
              currentByteOrder = BIG;
              foundBom = true;
              System.out.println("Detected big-endian BOM");
              break;
            case REVERSED_MARK:
              currentByteOrder = LITTLE;
              foundBom = true;
              System.out.println("Detected little-endian BOM");
              break;
            default:
              currentByteOrder = LITTLE;
              System.out.println("No BOM found; using " +
                ((currentByteOrder == BIG) ? "big" : "little"));
              break;
          }
        }

        if (! foundBom)
        {
          if (currentByteOrder == BIG)
          {
            thisChar = (char)((b1 << 8) | b2);
          }
          else
          {
            // Little order puts the low byte first: bytes 41 00 give (0x00 << 8) | 0x41, which is
            // 'A'.
            thisChar = (char)((b2 << 8) | b1);
          }

          try
          {
            out.put(thisChar);
            decodedStr += thisChar;
          }
          catch (BufferOverflowException e)
          {
            // Rewinds to the start of this pair so it is read again once the caller has drained
            // the output buffer.
            in.position(nextInputPosition);
            return CoderResult.OVERFLOW;
          }
          catch (Exception e)
          {
            return CoderResult.malformedForLength(2);
          }
        }

        // Advances by two whether the pair was a char or a skipped mark, keeping the tracked
        // position equal to the bytes consumed.
        nextInputPosition += 2;
        in.position(nextInputPosition);
      }
      catch (Exception e)
      {
        result = CoderResult.UNDERFLOW;
        break;
      }
    }

    return result;
  }



  //-- implReset -------------------------------------------------------

  protected void implReset()
  {
    currentByteOrder = expectedByteOrder;
  }

}
