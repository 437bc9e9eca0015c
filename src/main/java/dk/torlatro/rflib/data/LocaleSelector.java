/*
 * Picks a language index from the device locale and gives StringTable the matching file id, so
 * later string lookups read that language's strings.
 */
package dk.torlatro.rflib.data;

import java.util.Locale;

public final class LocaleSelector
{

    /**
     * -1 matches no index, so the first setLanguage call always sets a key.
     */
    private static int currentLanguage = -1;

    public static int detectLanguage()
    {
        String s = Locale.getDefault().getLanguage();
        if(s.startsWith("en"))    return 0;
        if(s.startsWith("fr"))    return 1;
        if(s.startsWith("de"))    return 2;
        if(s.startsWith("es"))    return 3;
        if(s.startsWith("it"))    return 4;
        // Languages other than these five fall back to index 0, the same as English.
        return 0;
    }

    public static void setLanguage(int i)
    {
        // Repeating the current language returns early, so StringTable keeps its cached block.
        if(i == currentLanguage)
            return;
        switch(i)
        {
        case 0:
            StringTable.setKey((short)133);
            break;

        case 1:
            StringTable.setKey((short)-24943);
            break;

        case 2:
            StringTable.setKey((short)-9097);
            break;

        case 3:
            StringTable.setKey((short)3400);
            break;

        case 4:
            StringTable.setKey((short)20266);
            break;

        default:
            return;
        }
        currentLanguage = i;
    }
}
