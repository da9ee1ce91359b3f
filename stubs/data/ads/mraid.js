// Stand-in MRAID script served by the local ads service (stubs/server/fi/selbenix/stubs/AdsService.java).
// An ad page calls mraid.* and richie.*; messages go to the app through RichieAndroidJSI.postMessage.
(function () {
    var listeners = {}, callbacks = {}, nextRequest = 1, state = 'loading', viewable = false, features = [];

    function send(event, data) {
        RichieAndroidJSI.postMessage(event, JSON.stringify(data), '');
    }

    function fire(event, argument) {
        (listeners[event] || []).forEach(function (listener) { listener(argument); });
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return features.indexOf(feature) >= 0; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        open: function (url) { send('mraid.open', {payload: {url: url}}); },
        storePicture: function (url) { send('mraid.storePicture', {payload: {data: url}}); },
        playVideo: function (url) { send('mraid.playVideo', {payload: {data: url}}); },
        createCalendarEvent: function (event) { send('mraid.createCalendarEvent', {payload: event}); }
    };

    window.richie = {
        analyticsEvent: function (namePath) { send('richie.analyticsevent', {payload: {event_name_path: namePath}}); },
        submitForm: function (form) { send('richie.submitForm', {payload: form}); },
        setGlobalPersistedParameter: function (key, value) {
            send('richie.setGlobalPersistedParameter', {payload: {key: key, value: value}});
        },
        getGlobalPersistedParameter: function (key, callback) {
            var id = nextRequest++;
            callbacks[id] = callback;
            send('richie.getGlobalPersistedParameter', {requestIdentifier: id, payload: {key: key}});
        },
        sdk: {
            adWasLoaded: function (info) { features = info.supports; state = 'default'; fire('ready'); },
            adBecameVisible: function () { viewable = true; fire('viewableChange', true); },
            adWasDismissed: function () { viewable = false; fire('viewableChange', false); },
            executeCallback: function (id, json) {
                var callback = callbacks[id];
                delete callbacks[id];
                if (callback) { callback(JSON.parse(json).value); }
            }
        }
    };
})();
