package app.util;

/**
 * Each getter delegates directly; nothing is cached in this class.
 */
public class ClientProvider {
    public static f7.m_2 getDefaultClient() {
        return h7.a_2.a();
    }

    public static f7.m_2 getLegacyClient() {
        return x7.a_2.b();
    }

    public static f7.m_2 getCacheClient() {
        return x7.a_2.a();
    }
}
