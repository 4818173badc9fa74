/*
 * Holds the configuration values as in-memory fields with fixed starting values, each returned by
 * its getter and changed only by its setter; nothing here fetches, checks or refreshes them.
 */
package andbackend;

/**
 * Stand-in for the maker's native backend (VPN engine, account/sign-in, billing, config server),
 * which is not available: the config server's answer, kept in memory with plain defaults.
 * Andbackend.getConfigStatus() hands out its one instance; the setters are for tests.
 */
public class ConfigStatus {
    private long bindDialogTime = 5;
    private String checkTimeTutorial = "https://help.valtavo.example/time";
    private String commonProblemLink = "https://help.valtavo.example/faq";
    private long freeRate = 100;
    private long limitDevices = 3;
    private String ntpServers = "";
    private long renewInterval = 3;
    private long supportNoFlowUser = 0;
    private Long freeFlow = 500L;
    private String networkVerySlowLink = "https://help.valtavo.example/slow";
    private long proRate = 1000;

    public long getBindDialogTime() {
        return bindDialogTime;
    }

    public void setBindDialogTime(long bindDialogTime) {
        this.bindDialogTime = bindDialogTime;
    }

    public String getCheckTimeTutorial() {
        return checkTimeTutorial;
    }

    public void setCheckTimeTutorial(String checkTimeTutorial) {
        this.checkTimeTutorial = checkTimeTutorial;
    }

    public String getCommonProblemLink() {
        return commonProblemLink;
    }

    public void setCommonProblemLink(String commonProblemLink) {
        this.commonProblemLink = commonProblemLink;
    }

    public long getFreeRate() {
        return freeRate;
    }

    public void setFreeRate(long freeRate) {
        this.freeRate = freeRate;
    }

    public long getLimitDevices() {
        return limitDevices;
    }

    public void setLimitDevices(long limitDevices) {
        this.limitDevices = limitDevices;
    }

    public String getNtpServers() {
        return ntpServers;
    }

    public void setNtpServers(String ntpServers) {
        this.ntpServers = ntpServers;
    }

    public long getRenewInterval() {
        return renewInterval;
    }

    public void setRenewInterval(long renewInterval) {
        this.renewInterval = renewInterval;
    }

    public long getSupportNoFlowUser() {
        return supportNoFlowUser;
    }

    public void setSupportNoFlowUser(long supportNoFlowUser) {
        this.supportNoFlowUser = supportNoFlowUser;
    }

    public Long getFreeFlow() {
        return freeFlow;
    }

    public void setFreeFlow(Long freeFlow) {
        this.freeFlow = freeFlow;
    }

    public String getNetworkVerySlowLink() {
        return networkVerySlowLink;
    }

    public void setNetworkVerySlowLink(String networkVerySlowLink) {
        this.networkVerySlowLink = networkVerySlowLink;
    }

    public long getProRate() {
        return proRate;
    }

    public void setProRate(long proRate) {
        this.proRate = proRate;
    }
}
