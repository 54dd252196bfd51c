package uts.sdk.modules.esShare;

public final class R 
{
    private R() {}

    public static final class xml 
    {
        private xml() {}
        public static int esshare_file_paths = 0x7f140003;
    }
}
