/*
 * Holds one playback report as a flat, mutable record. Its string fields describe the client, the
 * media and its network path, and its numeric fields hold playback counters and timings. Callers
 * fill it through the setters and read it back through the getters, which only read or write a
 * field, with no validation, no derived values and no required call order. toString renders every
 * field for logs. A field left unset keeps its Java default, null for strings and zero for
 * numbers.
 */
package com.bratedex.ranger.bean.report;

/**
 * No constructor is declared, so the implicit no-argument one is the only way to create an
 * instance, and every field starts at its default until a setter or same-package code assigns it.
 * There is no equals or hashCode, so two reports with identical values are still distinct keys in
 * a HashMap or HashSet.
 */
public class PlayMedia {

    // header info
    String app;
    String app_ver;
    String titan_ver;
    String uid;
    String sn;
    String model;
    String sys_ver;
    String ip;
    /**
     * instance is an int while the play counters are long, so a caller holding a long must narrow
     * it before calling setInstance, and values outside the int range wrap.
     */
    int instance;

    // media info
    String program;
    String title;
    String episode;
    String buss;
    String media;
    String session;
    String lang;
    String quality;
    /**
     * size and media_duration are the only numeric members of the media group. As primitives they
     * read 0 when never set, which cannot be told apart from a reported zero.
     */
    long size;
    long media_duration;
    String format;
    String vcodec;
    String vdecoder;
    String acodec;
    String codec_list;
    String params;

    /**
     * These five strings sit between the media and play groups without a heading of their own, and
     * toString prints them after params and before duration, in this same order.
     */
    String rule;
    String links;
    String proxy;
    String net_type;
    String player;

    // play info
    long duration;
    long play_duration;
    long seek_count;
    long switch_count;
    long link_count;
    long replay_count;
    long prepare_spent;
    long link_spent;
    long index_spent;
    long media_spent;
    long render_spent;
    long caton_count;
    long caton_duration;
    long net_caton_duration;
    long local_caton_duration;
    long seek_caton_duration;
    long origin_caton_duration;
    long latency;
    long err;
    long recv_cache_bytes;
    long recv_peer_bytes;
    long recv_origin_tcp_bytes;
    long recv_origin_cdp_bytes;
    long read_cache_bytes;
    long send_peer_bytes;
    long player_repeat_req_count;
    /**
     * nat_type is an int like instance, so setNat_type takes an int and getNat_type returns one,
     * unlike the long counters around it.
     */
    int nat_type;

    /**
     * Accessors are sorted alphabetically by field name rather than grouped like the fields, so
     * header, media and play getters are interleaved. Each getter returns the stored value as it
     * is, with no default substituted for null.
     */
    public String getAcodec() {
        return acodec;
    }

    public String getApp() {
        return app;
    }

    /**
     * The underscore is kept after the get prefix, so bean introspection sees a property named
     * app_ver, the same as the field.
     */
    public String getApp_ver() {
        return app_ver;
    }

    public String getBuss() {
        return buss;
    }

    public long getCaton_count() {
        return caton_count;
    }

    public long getCaton_duration() {
        return caton_duration;
    }

    public String getCodec_list() {
        return codec_list;
    }

    public long getDuration() {
        return duration;
    }

    public String getEpisode() {
        return episode;
    }

    public long getErr() {
        return err;
    }

    public String getFormat() {
        return format;
    }

    public long getIndex_spent() {
        return index_spent;
    }

    public int getInstance() {
        return instance;
    }

    public String getIp() {
        return ip;
    }

    public String getLang() {
        return lang;
    }

    public long getLatency() {
        return latency;
    }

    public long getLink_count() {
        return link_count;
    }

    public long getLink_spent() {
        return link_spent;
    }

    public String getLinks() {
        return links;
    }

    public long getLocal_caton_duration() {
        return local_caton_duration;
    }

    public String getMedia() {
        return media;
    }

    public long getMedia_duration() {
        return media_duration;
    }

    public long getMedia_spent() {
        return media_spent;
    }

    public String getModel() {
        return model;
    }

    /**
     * Returns the int field as is, with no widening to long like the other counters.
     */
    public int getNat_type() {
        return nat_type;
    }

    public long getNet_caton_duration() {
        return net_caton_duration;
    }

    public String getNet_type() {
        return net_type;
    }

    public long getOrigin_caton_duration() {
        return origin_caton_duration;
    }

    public String getParams() {
        return params;
    }

    /**
     * play_duration and duration are separate fields, and no relation between them is enforced;
     * each holds whatever its setter last received.
     */
    public long getPlay_duration() {
        return play_duration;
    }

    public String getPlayer() {
        return player;
    }

    public long getPlayer_repeat_req_count() {
        return player_repeat_req_count;
    }

    public long getPrepare_spent() {
        return prepare_spent;
    }

    public String getProgram() {
        return program;
    }

    public String getProxy() {
        return proxy;
    }

    public String getQuality() {
        return quality;
    }

    public long getRead_cache_bytes() {
        return read_cache_bytes;
    }

    public long getRecv_cache_bytes() {
        return recv_cache_bytes;
    }

    public long getRecv_origin_cdp_bytes() {
        return recv_origin_cdp_bytes;
    }

    public long getRecv_origin_tcp_bytes() {
        return recv_origin_tcp_bytes;
    }

    public long getRecv_peer_bytes() {
        return recv_peer_bytes;
    }

    public long getRender_spent() {
        return render_spent;
    }

    public long getReplay_count() {
        return replay_count;
    }

    public String getRule() {
        return rule;
    }

    public long getSeek_caton_duration() {
        return seek_caton_duration;
    }

    public long getSeek_count() {
        return seek_count;
    }

    public long getSend_peer_bytes() {
        return send_peer_bytes;
    }

    public String getSession() {
        return session;
    }

    public long getSize() {
        return size;
    }

    public String getSn() {
        return sn;
    }

    public long getSwitch_count() {
        return switch_count;
    }

    public String getSys_ver() {
        return sys_ver;
    }

    public String getTitan_ver() {
        return titan_ver;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public String getVcodec() {
        return vcodec;
    }

    public String getVdecoder() {
        return vdecoder;
    }

    /**
     * Setters start here, also in alphabetical order. Each one overwrites its field
     * unconditionally, null included, and returns void, so calls cannot be chained.
     */
    public void setAcodec(String acodec) {
        this.acodec = acodec;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setApp_ver(String app_ver) {
        this.app_ver = app_ver;
    }

    public void setBuss(String buss) {
        this.buss = buss;
    }

    public void setCaton_count(long caton_count) {
        this.caton_count = caton_count;
    }

    public void setCaton_duration(long caton_duration) {
        this.caton_duration = caton_duration;
    }

    public void setCodec_list(String codec_list) {
        this.codec_list = codec_list;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public void setErr(long err) {
        this.err = err;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setIndex_spent(long index_spent) {
        this.index_spent = index_spent;
    }

    /**
     * Takes an int, so a long value must be narrowed by the caller as described for the instance
     * field.
     */
    public void setInstance(int instance) {
        this.instance = instance;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public void setLink_count(long link_count) {
        this.link_count = link_count;
    }

    public void setLink_spent(long link_spent) {
        this.link_spent = link_spent;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public void setLocal_caton_duration(long local_caton_duration) {
        this.local_caton_duration = local_caton_duration;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setMedia_duration(long media_duration) {
        this.media_duration = media_duration;
    }

    public void setMedia_spent(long media_spent) {
        this.media_spent = media_spent;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNat_type(int nat_type) {
        this.nat_type = nat_type;
    }

    public void setNet_caton_duration(long net_caton_duration) {
        this.net_caton_duration = net_caton_duration;
    }

    public void setNet_type(String net_type) {
        this.net_type = net_type;
    }

    public void setOrigin_caton_duration(long origin_caton_duration) {
        this.origin_caton_duration = origin_caton_duration;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setPlay_duration(long play_duration) {
        this.play_duration = play_duration;
    }

    /**
     * No setter or getter is synchronized, so when an instance is filled on one thread and read on
     * another, the reader needs external ordering to see the writes.
     */
    public void setPlayer(String player) {
        this.player = player;
    }

    public void setPlayer_repeat_req_count(long player_repeat_req_count) {
        this.player_repeat_req_count = player_repeat_req_count;
    }

    public void setPrepare_spent(long prepare_spent) {
        this.prepare_spent = prepare_spent;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setRead_cache_bytes(long read_cache_bytes) {
        this.read_cache_bytes = read_cache_bytes;
    }

    public void setRecv_cache_bytes(long recv_cache_bytes) {
        this.recv_cache_bytes = recv_cache_bytes;
    }

    public void setRecv_origin_cdp_bytes(long recv_origin_cdp_bytes) {
        this.recv_origin_cdp_bytes = recv_origin_cdp_bytes;
    }

    public void setRecv_origin_tcp_bytes(long recv_origin_tcp_bytes) {
        this.recv_origin_tcp_bytes = recv_origin_tcp_bytes;
    }

    public void setRecv_peer_bytes(long recv_peer_bytes) {
        this.recv_peer_bytes = recv_peer_bytes;
    }

    public void setRender_spent(long render_spent) {
        this.render_spent = render_spent;
    }

    public void setReplay_count(long replay_count) {
        this.replay_count = replay_count;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setSeek_caton_duration(long seek_caton_duration) {
        this.seek_caton_duration = seek_caton_duration;
    }

    public void setSeek_count(long seek_count) {
        this.seek_count = seek_count;
    }

    public void setSend_peer_bytes(long send_peer_bytes) {
        this.send_peer_bytes = send_peer_bytes;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * size is stored as given, and a negative or zero value is not rejected.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSwitch_count(long switch_count) {
        this.switch_count = switch_count;
    }

    public void setSys_ver(String sys_ver) {
        this.sys_ver = sys_ver;
    }

    public void setTitan_ver(String titan_ver) {
        this.titan_ver = titan_ver;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVcodec(String vcodec) {
        this.vcodec = vcodec;
    }

    public void setVdecoder(String vdecoder) {
        this.vdecoder = vdecoder;
    }

    /**
     * Builds the text by concatenation in field declaration order, not in the alphabetical
     * accessor order. String fields are wrapped in single quotes and numbers are not, so with app
     * set to "tv" and instance set to 3 the output starts PlayMedia{app='tv', and later contains
     * instance=3. A null string prints as 'null', which looks the same as a field holding the text
     * null. Quotes inside a value are not escaped, so the output is meant for reading, not for
     * parsing back.
     */
    @Override
    public String toString() {
        return "PlayMedia{" +
                "app='" + app + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", titan_ver='" + titan_ver + '\'' +
                ", uid='" + uid + '\'' +
                ", sn='" + sn + '\'' +
                ", model='" + model + '\'' +
                ", sys_ver='" + sys_ver + '\'' +
                ", ip='" + ip + '\'' +
                ", instance=" + instance +
                ", program='" + program + '\'' +
                ", title='" + title + '\'' +
                ", episode='" + episode + '\'' +
                ", buss='" + buss + '\'' +
                ", media='" + media + '\'' +
                ", session='" + session + '\'' +
                ", lang='" + lang + '\'' +
                ", quality='" + quality + '\'' +
                ", size=" + size +
                ", media_duration=" + media_duration +
                ", format='" + format + '\'' +
                ", vcodec='" + vcodec + '\'' +
                ", vdecoder='" + vdecoder + '\'' +
                ", acodec='" + acodec + '\'' +
                ", codec_list='" + codec_list + '\'' +
                ", params='" + params + '\'' +
                ", rule='" + rule + '\'' +
                ", links='" + links + '\'' +
                ", proxy='" + proxy + '\'' +
                ", net_type='" + net_type + '\'' +
                ", player='" + player + '\'' +
                ", duration=" + duration +
                ", play_duration=" + play_duration +
                ", seek_count=" + seek_count +
                ", switch_count=" + switch_count +
                ", link_count=" + link_count +
                ", replay_count=" + replay_count +
                ", prepare_spent=" + prepare_spent +
                ", link_spent=" + link_spent +
                ", index_spent=" + index_spent +
                ", media_spent=" + media_spent +
                ", render_spent=" + render_spent +
                ", caton_count=" + caton_count +
                ", caton_duration=" + caton_duration +
                ", net_caton_duration=" + net_caton_duration +
                ", local_caton_duration=" + local_caton_duration +
                ", seek_caton_duration=" + seek_caton_duration +
                ", origin_caton_duration=" + origin_caton_duration +
                ", latency=" + latency +
                ", err=" + err +
                ", recv_cache_bytes=" + recv_cache_bytes +
                ", recv_peer_bytes=" + recv_peer_bytes +
                ", recv_origin_tcp_bytes=" + recv_origin_tcp_bytes +
                ", recv_origin_cdp_bytes=" + recv_origin_cdp_bytes +
                ", read_cache_bytes=" + read_cache_bytes +
                ", send_peer_bytes=" + send_peer_bytes +
                ", player_repeat_req_count=" + player_repeat_req_count +
                ", nat_type=" + nat_type +
                '}';
    }
}
