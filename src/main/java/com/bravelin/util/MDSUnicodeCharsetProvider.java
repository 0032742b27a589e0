package com.bravelin.util;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Iterator;
import java.util.Vector;

//=======================================================================
// class MDSUnicodeCharsetProvider
//=======================================================================


public class MDSUnicodeCharsetProvider extends CharsetProvider

{
  private static Vector _charsets = null;


  //-- charsetForName ---------------------------------------------------

  public Charset charsetForName(String charsetName)
  {
    Charset charset = null;

    // Matching ignores case; the TSV downloads and encoding menu use the MDS- name. Any other name gives
    // null, so the lookup falls through to other providers.
    if ("UTF-16LE-BOM".equalsIgnoreCase(charsetName) || "MDS-UTF-16LE-BOM".equalsIgnoreCase(charsetName))
    {
      charset = Charset.forName("x-UTF-16LE-BOM");
    }

    return charset;
  }


  //-- charsets ---------------------------------------------------------

  public Iterator charsets()
  {
    // The list is built on the first call and reused after that; it holds one charset instance.
    if (_charsets == null)
    {
      _charsets = new Vector();
      _charsets.add(Charset.forName("x-UTF-16LE-BOM"));
    }

    return _charsets.iterator();
  }
}
