/*
 * Supplies the licensing library with a constant public key string and a fixed 20-byte salt.
 */
package com.galsanix.vividruntime.license;

import com.norratro.license.LicenseKeySource;

public final class LicenseKeyProvider implements LicenseKeySource
{
    private static final byte[] salt = new byte[] { 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
     };
    
    
    @Override
    public final String getPublicKey()
    {
      return "YOUR_BASE64_PUBLIC_KEY";
    }

    
    @Override
    public final byte[] getSalt()
    {
      // Returns the same array on each call, so changes made by a caller show up in later calls.
      return salt;
    }
}
