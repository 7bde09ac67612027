/*
 * A data holder for a signed-in user's context: chain, store and terminal IDs, user info,
 * processor, configuration, session and capabilities. The constructor sets every field except
 * version, and those fields are final. The getters return them, and toString renders all of them,
 * version included, for logging.
 */
package com.alnolix.mpos.sdk.data;

public class UserProfile {

    public final String chainId;
    public final Configuration configuration;
    public final Session session;
    public final String storeId;
    public final String terminalId;
    public final UserInfo userInfo;
    public final Processor processor;
    public final Capabilities capabilities;
    /**
     * This is the only mutable field. It starts at "1" and is never set by the constructor. It has
     * no getter and shows up only in toString.
     */
    public String version = "1";

    /**
     * Each argument is stored as given, with no null checks. The merchant-prefixed parameters fill
     * storeId, terminalId, userInfo and processor.
     */
    public UserProfile(
            String chainId,
            Configuration configuration,
            Session session,
            String merchantStoreId,
            String merchantTerminalId,
            UserInfo merchantUserInfo,
            Processor merchantProcessor,
            Capabilities capabilities) {
        this.chainId = chainId;
        this.configuration = configuration;
        this.session = session;
        this.storeId = merchantStoreId;
        this.terminalId = merchantTerminalId;
        this.userInfo = merchantUserInfo;
        this.processor = merchantProcessor;
        this.capabilities = capabilities;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public String getChainId() {
        return chainId;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Processor getProcessor() {
        return processor;
    }

    public Session getSession() {
        return session;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and null fields print as "null".
        // Capabilities is wrapped in quotes like the string fields, even though it is an object.
        return "UserProfile{" +
        "chainId='" + chainId + '\'' +
        ", configuration=" + configuration +
        ", session=" + session +
        ", storeId='" + storeId + '\'' +
        ", terminalId='" + terminalId + '\'' +
        ", userInfo=" + userInfo +
        ", processor=" + processor +
        ", version='" + version + '\'' +
        ", capabilities='" + capabilities + '\'' +
        '}';
    }
}
