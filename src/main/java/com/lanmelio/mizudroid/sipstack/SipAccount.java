package com.lanmelio.mizudroid.sipstack;

import java.util.Locale;

/**
 * One SIP account of AccountManager: the server it registers with, its user and credentials, and
 * whether it is the main account. Its text form, as RegisterEx and the settings carry it, is
 * "server,username,password[,sipusername[,displayname[,proxy[,realm[,transport[,registerinterval[,mainlevel]]]]]]]",
 * with "[DISABLED]" in front of a disabled account.
 */
public class SipAccount
{
    final SipEngine app;
    public String server = "", username = "", sipUsername = "", password = "", displayName = "", proxy = "", realm = "";
    /** -1 unset, else the engine's transport type (0 UDP). */
    public int transport = -1;
    public long registerInterval;
    /** 1 and above main, 0 secondary, -1 not said yet. */
    public int mainLevel = -1;
    public boolean enabled = true, excluded, fromGlobal;

    public SipAccount(SipEngine app)
    {
        this.app = app;
    }

    public boolean isValid()
    {
        return SipEngine.isValidServer(server) && getUsername().length() > 0;
    }

    /** The user of the address, or the authentication name when there is none. */
    public String getUsername()
    {
        return username.length() > 0 ? username : sipUsername;
    }

    /** The server's host, without a scheme or port. */
    public String getServerName()
    {
        return app.normalizeHost(0, server);
    }

    public boolean parse(String text)
    {
        if (text == null)
            return false;
        text = text.trim();
        if (text.startsWith("[DISABLED]")) {
            enabled = false;
            text = text.substring(10);
        }
        String[] f = (text + ",,,,,,,,,,").split(",", -1);
        server = f[0].trim();
        username = f[1].trim();
        password = f[2].trim();
        sipUsername = f[3].trim();
        displayName = f[4].trim();
        proxy = f[5].trim();
        realm = f[6].trim();
        transport = SipEngine.strToInt(-1, f[7]);
        registerInterval = SipEngine.strToInt(0, f[8]);
        mainLevel = SipEngine.strToInt(-1, f[9]);
        return isValid();
    }

    /**
     * The account as text: 2 user@server, 3 the display name (or user@server), 4 the user,
     * 5 the server; any other format is the full form that parse reads.
     */
    public String format(int format)
    {
        switch (format) {
            case 2: return getUsername() + "@" + server;
            case 3: return displayName.length() > 0 ? displayName : format(2);
            case 4: return getUsername();
            case 5: return getServerName();
            default:
                return (enabled ? "" : "[DISABLED]") + server + "," + username + "," + password + "," + sipUsername + "," + displayName
                        + "," + proxy + "," + realm + "," + transport + "," + registerInterval + "," + mainLevel;
        }
    }

    public String toDisplayString()
    {
        return format(2);
    }

    /** The account for the log, without its password. */
    public String toLogString()
    {
        return format(2) + (proxy.length() > 0 ? " proxy " + proxy : "") + " main " + mainLevel + (enabled ? "" : " disabled");
    }

    /** The same user, server and proxy. */
    public boolean matchesExact(SipAccount other)
    {
        return other != null && getUsername().equalsIgnoreCase(other.getUsername()) && sipUsername.equalsIgnoreCase(other.sipUsername)
                && getServerName().equalsIgnoreCase(other.getServerName()) && proxy.equalsIgnoreCase(other.proxy);
    }

    /** The same user at the same server, where either side names them. */
    public boolean matchesPartial(SipAccount other)
    {
        return other != null && same(getUsername(), other.getUsername()) && same(getServerName(), other.getServerName());
    }

    private static boolean same(String a, String b)
    {
        return a.isEmpty() || b.isEmpty() || a.equalsIgnoreCase(b);
    }

    /** An exact match with the same credentials; with ignoreempty, what other leaves empty is not compared. */
    public boolean isSame(SipAccount other, boolean ignoreempty)
    {
        if (!matchesExact(other))
            return false;
        String[] mine = {password, displayName, realm}, theirs = {other.password, other.displayName, other.realm};
        for (int i = 0; i < mine.length; i++)
            if (!(ignoreempty && theirs[i].isEmpty()) && !mine[i].equals(theirs[i]))
                return false;
        return (other.transport < 0 || transport == other.transport) && (other.registerInterval <= 0 || registerInterval == other.registerInterval);
    }

    /** Whether merging other would change this account. */
    public boolean hasChanges(SipAccount other)
    {
        return !isSame(other, true) || (other.enabled && !enabled) || (other.mainLevel >= 0 && other.mainLevel != mainLevel);
    }

    /** Takes what other says, keeping what it leaves empty. */
    public void merge(SipAccount other)
    {
        if (other.username.length() > 0) username = other.username;
        if (other.sipUsername.length() > 0) sipUsername = other.sipUsername;
        if (other.password.length() > 0) password = other.password;
        if (other.displayName.length() > 0) displayName = other.displayName;
        if (other.proxy.length() > 0) proxy = other.proxy;
        if (other.realm.length() > 0) realm = other.realm;
        if (other.transport >= 0) transport = other.transport;
        if (other.registerInterval > 0) registerInterval = other.registerInterval;
        if (other.mainLevel >= 0) mainLevel = other.mainLevel;
        if (other.enabled) enabled = true;
    }

    /** Takes all of other's account data, empty fields too. */
    public void mergeExact(SipAccount other)
    {
        int level = mainLevel;
        boolean global = fromGlobal;
        copyFrom(other);
        if (other.mainLevel < 0)
            mainLevel = level;
        fromGlobal = global;
    }

    public void copyFrom(SipAccount other)
    {
        server = other.server;
        username = other.username;
        sipUsername = other.sipUsername;
        password = other.password;
        displayName = other.displayName;
        proxy = other.proxy;
        realm = other.realm;
        transport = other.transport;
        registerInterval = other.registerInterval;
        mainLevel = other.mainLevel;
        enabled = other.enabled;
        excluded = other.excluded;
        fromGlobal = other.fromGlobal;
    }

    /** The engine's registration of this account (this user at this server), or null. */
    public MediaStream getChannel(int channelid)
    {
        for (MediaStream chan : app.registrations())
            if (matchScore(chan) == 2)
                return chan;
        return null;
    }

    /** 0 another account's registration, 1 this user's, 2 this user's at this server. */
    public int matchScore(MediaStream chan)
    {
        if (chan == null || chan.username == null || !getUsername().equalsIgnoreCase(chan.username))
            return 0;
        return getServerName().equalsIgnoreCase(app.normalizeHost(0, chan.server)) ? 2 : 1;
    }

    /** Gives a registration this account's server and credentials. */
    public void applyToChannel(int channelid, MediaStream chan)
    {
        chan.server = server;
        chan.domain = getServerName();
        chan.username = getUsername();
        chan.sipUsername = sipUsername.length() > 0 ? sipUsername : getUsername();
        chan.password = password;
        chan.displayName = displayName;
        chan.ha1 = "";
    }

    /** How fit the account is to be the main one: registered best, then registering, then one that can register. */
    public int getScore()
    {
        if (!isValid())
            return 0;
        int score = 10;
        if (canRegister(-1))
            score += 20;
        MediaStream chan = getChannel(-1);
        if (chan != null)
            score += chan.regState == 1 ? 40 : chan.regState == 0 ? 15 : chan.regState == 2 ? -10 : 0;
        return score;
    }

    public boolean isGlobalAccount()
    {
        SipAccount global = AccountManager.getGlobalAccount();
        return fromGlobal || global != null && matchesExact(global);
    }

    public boolean canRegister(int channelid)
    {
        return isValid() && enabled && !excluded && password.length() > 0;
    }

    /** Not failed: registered (or, unless strict, still registering or not yet started). */
    public boolean isReady(boolean strict)
    {
        MediaStream chan = getChannel(-1);
        if (chan == null)
            return !strict;
        return strict ? chan.regState == 1 : chan.regState < 2;
    }

    /**
     * Whether the account has this user, domain and proxy (each unless empty): level 0 exactly,
     * 1 by the domain's base domain, 2 by the domain contained in the server's name.
     */
    public boolean matches(int level, String user, String domain, String proxy)
    {
        if (user.length() > 0 && !user.equalsIgnoreCase(getUsername()) && !user.equalsIgnoreCase(sipUsername))
            return false;
        if (proxy.length() > 0 && !app.normalizeHost(0, proxy).equalsIgnoreCase(app.normalizeHost(0, this.proxy)))
            return false;
        if (domain.length() < 1)
            return true;
        String mine = getServerName(), theirs = app.normalizeHost(0, domain);
        if (level == 0)
            return mine.equalsIgnoreCase(theirs);
        if (level == 1)
            return app.getBaseDomain(mine).equalsIgnoreCase(app.getBaseDomain(theirs));
        return mine.toLowerCase(Locale.US).contains(theirs.toLowerCase(Locale.US));
    }
}
