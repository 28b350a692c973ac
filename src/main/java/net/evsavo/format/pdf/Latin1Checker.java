/*
 * Reports whether every character of a string has a code of 255 or less; an empty string counts as
 * Latin-1.
 */
package net.evsavo.format.pdf;

class Latin1Checker
{
    boolean isLatin1(String text)
    {
        for(int ind = 0; ind < text.length(); ind++)
            if(text.charAt(ind) > 255)
                return false;

        return true;
    }
}
