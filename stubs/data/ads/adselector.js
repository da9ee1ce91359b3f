// Stand-in ad selector served by the local ads service (stubs/server/fi/selbenix/stubs/AdsService.java).
// The service puts the ad list in place of __ADS__. Any slot gets the enabled ad shown least often.
var adSelector = (function () {
    var ads = __ADS__;
    var enabled = {};
    var shown = {};
    var selector = {
        setState: function (state) {
            shown = JSON.parse(state).shown || {};
        },
        getState: function () {
            return JSON.stringify({shown: shown});
        },
        enableAd: function (identifier) {
            enabled[identifier] = true;
        },
        getAdList: function () {
            return ads;
        },
        getAd: function (query) {
            var best;
            ads.forEach(function (ad) {
                if (enabled[ad.identifier] && (best === undefined || (shown[ad.identifier] || 0) < (shown[best] || 0))) {
                    best = ad.identifier;
                }
            });
            return best === undefined ? undefined : {identifier: best};
        },
        didShowAdForSlot: function (identifier, slot) {
            shown[identifier] = (shown[identifier] || 0) + 1;
        },
        didNotShowAdForSlot: function (identifier, slot) {
        }
    };
    return {
        getInstance: function () {
            return selector;
        }
    };
})();
