package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

/**
 * Bit-level view of a Base64 consent string. Bit 0 is the most significant bit of the first byte.
 */
public class GDPRConsentString{

   private final byte[] mBytes;
   private final String mString;


   /**
    * Create a ConsentString from a String e.g. BOEFEAyOEFEAyAHABDENAI4AAAB9vABAASA
    */
   public GDPRConsentString( String src ) {
      mString = src;
      // src must not be null. A string of length 0 or 1, such as the stored default "0", leaves no
      // bytes, so every bit reads as 0. Consent strings use the URL-safe alphabet.
      if( mString.length() > 1 )
         mBytes = Base64.decode(mString, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
      else
         mBytes = null;
   }

   /**
    * Create a ConsentString from binary data
    */
   public GDPRConsentString( byte[] src ) {
      // Keeps the caller's array, so setBit and the other setters change it. mString is fixed here
      // and does not follow later bit changes.
      mBytes = src;
      mString = Base64.encodeToString(mBytes, Base64.NO_WRAP | Base64.NO_PADDING);
   }

   /**
    * Create a ConsentString from user preferences
    */
   public GDPRConsentString(Context context) {
      SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      mString = mPreferences.getString(GDPRParams.GDPR_KEY_CONSENT_STRING, GDPRParams.GDPR_CONSENT_STRING_DEFAULT);
      // Stored strings are decoded with the URL-safe alphabet, as in the String constructor.
      if( mString.length() > 1 )
         mBytes = Base64.decode(mString, Base64.URL_SAFE);
      else
         mBytes = null;
   }

    @Override
   public String toString() {
         return mString;
   }

   /**
    * Do we have consent for the given vendor id
    */
   public boolean weHaveConsent( int ourVendorId ) {

      try{

      if (mString == null) {
         return false;
      }

      if( mString.length() == 0 ) {
         return false;
      }

      // MaxVendorId is the 16 bits at offsets 156 to 171. With no bytes it reads 0, so any
      // positive vendor id gets no consent.
      int MaxVendorId = getInt( 156, 16 );
      if( MaxVendorId < ourVendorId ){
         return false;
      }

      boolean EncodingType = getBit (172);
      if( EncodingType == false ) {
         // In this encoding, vendor N's flag is bit 172+N; for example, vendor 1 is bit 173.
         return( getBit( 172+ourVendorId) );
      }

      boolean DefaultConsent = getBit( 173);
      int NumEntries = getInt( 174, 12);
      // Entries start right after the 12-bit count at offsets 174 to 185.
      int Offset = 186;

      for (int i=0; i<NumEntries; i++) {
         // Each entry starts with a flag bit. If set, a 16-bit start id and a 16-bit end id follow
         // (33 bits in all); if clear, one 16-bit id follows (17 bits).
         boolean SingleOrRange = getBit( Offset );
         if( SingleOrRange == true ) {
            int StartVendorId = getInt( Offset+1, 16 );
            int EndVendorId = getInt( Offset+1+16, 16 );
            if( StartVendorId <= ourVendorId && ourVendorId <= EndVendorId ) {
               // Listed vendors get the opposite of the default.
               return !DefaultConsent;
            }
            Offset += 1+16+16;
         } else {
            int SingleVendorId = getInt( Offset+1, 16 );
            if( SingleVendorId == ourVendorId ) {
               return !DefaultConsent;
            }
            Offset += 1+16;
         }
      }

      return( DefaultConsent );
      } catch( Exception e ) {
      }   // a malformed consent string counts as no consent
      return false;
   }

   //===========
   //= Helpers =
   //===========

   private byte bigEndian( int offset ) {
      switch( offset % 8) {
         case 0: return( (byte) 0x80 );
         case 1: return( (byte) 0x40 );
         case 2: return( (byte) 0x20 );
         case 3: return( (byte) 0x10 );
         case 4: return( (byte) 0x08 );
         case 5: return( (byte) 0x04 );
         case 6: return( (byte) 0x02 );
         case 7: return( (byte) 0x01 );
      }
      return (byte)0;
   }

   /**
    * Extract an individual bit from the dataset (off from 0 is the msb)
    */
   public boolean getBit( int offset ) {
      if( mBytes == null ) return false;
      final byte b = mBytes[ (offset)/8 ];
      final byte bigEndian = bigEndian(offset%8);
      return( (b&bigEndian) != 0 );
   }

   /**
    * Set an individual bit in the dataset (off from 0 is the msb)
    */
   public void setBit( int offset ) {
      if( mBytes == null ) return;
      final int byteIndex = (offset)/8;
      // Uses the same bit order as getBit: offset 10 gives shift 5, i.e. mask 0x20.
      final int bitShift = ((byteIndex+1)*8)-offset-1;
      mBytes[ byteIndex ] |=  (1 << bitShift);
   }

   /**
    * Reset an individual bit in the dataset (off from 0 is the msb)
    */
   public void clearBit( int offset ) {
      if( mBytes == null ) return;
      final int byteIndex = (offset)/8;
      final int bitShift = ((byteIndex+1)*8)-offset-1;
      mBytes[ byteIndex ] &=  ~(1 << bitShift);
   }

   /**
    * Extract a int from the dataset
    */
   public int getInt( int startFrom, int size ) {
      // Reads size bits, most significant first, so bits 1,0,1 give 5. A size above 31 overflows
      // int; use getLong for that.
      int val=0;
      int oneBit = 1;
      int shift = size-1;
      for (int i = 0; i < size; i++) {
         if( getBit(startFrom+i ) )
             val += oneBit << shift;
         shift--;
      }
    return( val );
   }

    /**
    * Extract a long from the dataset
    */
   public long getLong( int startFrom, int size ) {
      long val=0;
      long oneBit = 1;
      int shift = size-1;
      for (int i = 0; i < size; i++) {
         if( getBit(startFrom+i ) )
            val += oneBit << shift;
         shift--;
      }
      return( val );
   }

   /**
    * Set a number in the data (easier than setting each bit)
    * @param startFrom offset to start
    * @param size number of bits in the number
    * @param to the number to store
    */
   private void setNumber(int startFrom, int size, long to) {
      if( mBytes == null ) return;
      // Writes the lowest bit of to at the last offset and works backwards. Bits are only ORed in,
      // so the target range must start as zeros.
      for (int i = size-1; i >= 0; i--) {
         final int byteIndex = (startFrom+i)/8;
         final int bitShift = ((byteIndex+1)*8)-(startFrom+i)-1;
         mBytes[ byteIndex ] |=  (to%2) << bitShift;
         to /= 2;
      }
   }

   /**
    * Set a number in the data (easier than setting each bit)
    * @param startFrom offset to start
    * @param size number of bits in the number
    * @param to the number to store
    */
   public void setInt(int startFrom, int size, int to) {
      setNumber( startFrom, size, to );
   }
   /**
    * Set a number in the data (easier than setting each bit)
    * @param startFrom offset to start
    * @param size number of bits in the number
    * @param to the number to store
    */
   public void setLong(int startFrom, int size, long to) {
      setNumber( startFrom, size, to );
   }

   /**
    * Charset packed into %6 strings
    */
   public String getSixBitString(int startFrom, int size) {
      int charNum=size/6;
      StringBuilder val= new StringBuilder();
      for(int i=0; i<charNum; i++) {
         // Each 6-bit value counts from 'A': 0 gives 'A' and 25 gives 'Z'. size is floored to
         // whole characters, so 13 bits give 2 characters.
         int charCode=getInt(startFrom+i*6, 6)+65;
         val.append((char) charCode);
      }
      return val.toString().toUpperCase();
   }

   /**
    * Charset packed into %6 strings
    */
   public void setSixBitString(int startFrom, int size, String to) {
      char values[]=to.toCharArray();
      for (int i = 0; i < values.length; i++) {
         // Expects uppercase letters; other characters give codes outside 0 to 63.
         int charCode=values[i]-65;
         setInt(startFrom+i*6, 6, charCode );
      }
   }

   /**
    * The dataset as a string of 0s and 1s
    */
   public String getBinaryString() {

      if( mBytes == null ) return "";

      StringBuilder s = new StringBuilder();
      // Eight characters per byte, most significant bit first.
      int size = mBytes.length*8;
      for( int i=0; i<size; i++ ) {
         if( getBit( i ) )
            s.append("1");
         else
            s.append("0");
      }

      return(s.toString() );
   }
}
