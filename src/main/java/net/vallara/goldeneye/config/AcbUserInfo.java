package net.vallara.goldeneye.config;

/**
 * 用户信息，包含安装来源以及媒体渠道
 * User information, containing install mode and media source of the user
 */
public class AcbUserInfo {
    /**
     * 用户安装方式
     * User's installation method
     */
    public enum InstallMode {
        /**
         * 未知的安装模式
         * Unknown installation mode
         */
        UNKNOWN,
        /**
         * 自然安装
         * Organic install
         */
        ORGANIC,
        /**
         * 非自然安装
         * Non-organic install
         */
        NON_ORGANIC,
    }

    /**
     * Defaults keep the getters non-null until a setter runs.
     */
    private InstallMode installMode = InstallMode.UNKNOWN;
    private String mediaSource = "";
    private String agency = "";

    public String getAgency() {
        return agency;
    }

    /**
     * 获取用户的安装方式
     * Get install mode of the user
     *
     * @return 用户的安装模式
     */
    public InstallMode getInstallMode() {
        return installMode;
    }

    /**
     * 获取用户来源渠道
     * Get media source of the user
     *
     * @return 用户的媒体来源渠道
     */
    public String getMediaSource() {
        return mediaSource;
    }

    /**
     * 设置用户的中介渠道
     * Set the agency from which the user was acquired
     *
     * @param agency 中介渠道
     */
    public void setAgency(String agency) {
        // Null is stored as "", so getAgency never returns null.
        if (agency == null) {
            agency = "";
        }
        this.agency = agency;
    }

    /**
     * 设置用户的安装模式
     * Set install mode of the user
     *
     * @param installMode 安装模式枚举类
     */
    public void setInstallMode(InstallMode installMode) {
        // Unlike the string setters, null is stored as given; setUserInfo then treats it like
        // UNKNOWN.
        this.installMode = installMode;
    }

    /**
     * 设置用户的媒体渠道
     * Set the media source from which the user was acquired
     *
     * @param mediaSource 媒体来源渠道
     */
    public void setMediaSource(String mediaSource) {
        // Null is stored as "", so getMediaSource never returns null.
        if (mediaSource == null) {
            mediaSource = "";
        }
        this.mediaSource = mediaSource;
    }
}
