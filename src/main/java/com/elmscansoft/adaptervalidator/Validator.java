package com.elmscansoft.adaptervalidator;

public final class Validator
{
    /**
     * Rewrites each of the four dot-separated parts as a number from 0 to 255 without leading
     * zeros; an empty part becomes 0 and a larger number 255, e.g. "192.168.010.300" gives
     * "192.168.10.255".
     */
    public static String fixIPAddress(String address)
    {
        String[] parts = address.split("\\.", -1);
        StringBuilder fixed = new StringBuilder();
        for (int i = 0; i < 4; i++)
        {
            String digits = i < parts.length ? parts[i].replaceAll("[^0-9]", "") : "";
            int value = 0;
            for (int j = 0; j < digits.length() && value <= 255; j++)
                value = value * 10 + (digits.charAt(j) - '0');
            if (i > 0)
                fixed.append('.');
            fixed.append(Math.min(value, 255));
        }
        return fixed.toString();
    }
}
