#!/usr/bin/env python3
"""Developer tool: rewrites src/main/AndroidManifest.xml from the code. Declares every activity, service and
broadcast receiver (top-level, not abstract, transitively extending an Android one) of src/main/java and
stubs/java that pom.xml does not exclude from the build, and the permissions the code uses.
Usage: build/manifest.py   (build/resgen.py runs it too)"""
import glob, os, re

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PKG = 'com.lenovo.smartpan'
KINDS = {'activity': {'Activity', 'AppCompatActivity', 'FragmentActivity', 'ComponentActivity', 'ListActivity',
                      'PreferenceActivity', 'TabActivity', 'ExpandableListActivity'},
         'service': {'Service', 'IntentService', 'VpnService', 'JobService', 'JobIntentService'},
         'receiver': {'BroadcastReceiver', 'AppWidgetProvider'}}
# intent filters that a screen's code reads (LauncherActivity.initData and what it hands to MainActivity)
FILTERS = {'.ui.LauncherActivity': [
    ('android.intent.action.MAIN',), ('android.intent.category.LAUNCHER',), None,
    ('android.intent.action.VIEW', PKG + '.call'), ('android.intent.category.DEFAULT',
                                                   'android.intent.category.BROWSABLE'), 'scheme=' + PKG, None,
    ('android.intent.action.SEND', 'android.intent.action.SEND_MULTIPLE'), ('android.intent.category.DEFAULT',),
    'mimeType=*/*']}
# permission -> what in the code needs it
USES = [('INTERNET', r'.'), ('ACCESS_NETWORK_STATE', r'ConnectivityManager|NetworkInfo'),
        ('ACCESS_WIFI_STATE', r'WifiManager|WifiInfo'), ('CHANGE_WIFI_MULTICAST_STATE', r'MulticastLock'),
        ('WAKE_LOCK', r'WakeLock'), ('VIBRATE', r'\bVibrator\b'),
        ('CAMERA', r'\bCamera(Manager)?\b\s*[.(]|CaptureActivity|zxing'),
        ('READ_EXTERNAL_STORAGE', r'getExternalStorage|MediaStore'),
        ('WRITE_EXTERNAL_STORAGE', r'getExternalStorage|MediaStore'),
        ('READ_MEDIA_IMAGES', r'MediaStore\.Images'), ('READ_MEDIA_VIDEO', r'MediaStore\.Video'),
        ('READ_MEDIA_AUDIO', r'MediaStore\.Audio'), ('FOREGROUND_SERVICE', r'startForeground\('),
        ('POST_NOTIFICATIONS', r'NotificationManager'), ('READ_PHONE_STATE', r'TelephonyManager'),
        ('REQUEST_INSTALL_PACKAGES', r'application/vnd\.android\.package-archive'),
        ('USE_FINGERPRINT', r'FingerprintManager'), ('USE_BIOMETRIC', r'BiometricPrompt'),
        ('RECEIVE_BOOT_COMPLETED', r'BOOT_COMPLETED'),
        ('SYSTEM_ALERT_WINDOW', r'TYPE_APPLICATION_OVERLAY|TYPE_SYSTEM_ALERT')]


def main():
    pom = open(os.path.join(BASE, 'pom.xml')).read()
    excluded = set(re.findall(r'<exclude>([^<]+)</exclude>', pom))
    classes, texts = {}, []
    for root in ('src/main/java', 'stubs/java'):
        for path in glob.glob(os.path.join(BASE, root, '**/*.java'), recursive=True):
            rel = os.path.relpath(path, os.path.join(BASE, root))
            t = re.sub(r'//[^\n]*|/\*.*?\*/', ' ', open(path, encoding='utf-8', errors='replace').read(), flags=re.S)
            texts.append(t)
            pkg = re.search(r'^package\s+([\w.]+)', t, re.M)
            m = re.search(r'^(?:public\s+)?((?:abstract\s+|final\s+)*)class\s+(\w+)(?:<[^{]*?>)?\s+extends\s+([\w.]+)',
                          t, re.M)
            if not (pkg and m) or m.group(2) != rel[:-5].split('/')[-1]:
                continue
            imports = dict((i.group(2), i.group(1) + i.group(2))
                           for i in re.finditer(r'^import\s+([\w.]+\.)(\w+)\s*;', t, re.M))
            sup = m.group(3) if '.' in m.group(3) else imports.get(m.group(3), pkg.group(1) + '.' + m.group(3))
            classes[pkg.group(1) + '.' + m.group(2)] = (sup, 'abstract' in m.group(1), root == 'stubs/java' or
                                                        rel not in excluded, t)
    code = '\n'.join(texts)

    def base(name, seen=()):
        """The Android class name reaches through app classes, by simple name."""
        if name in classes and name not in seen:
            return base(classes[name][0], seen + (name,))
        return name.split('.')[-1]

    def kind(b):
        return next((k for k, bases in KINDS.items() if b in bases), None) or next(
            (k for k in KINDS if b.endswith(k.capitalize())), None)

    parts = {'activity': [], 'service': [], 'receiver': []}
    for name in sorted(classes):
        sup, abstract, built, text = classes[name]
        b = base(name)
        k = kind(b)
        if not k or abstract or not built:
            continue
        short = name[len(PKG):] if name.startswith(PKG + '.') else name
        attrs = ['android:name="%s"' % short]
        filters = FILTERS.get(short, [])
        if b == 'VpnService':
            attrs.append('android:permission="android.permission.BIND_VPN_SERVICE"')
            filters = [('android.net.VpnService',)]
        elif k == 'service' and 'startForeground(' in text:
            attrs.append('android:foregroundServiceType="%s"' % (
                'mediaPlayback' if re.search(r'Media|Audio|Player', name) else 'dataSync'))
        exported = k == 'activity' and bool(filters) or name.endswith('.wxapi.WXEntryActivity')
        attrs.append('android:exported="%s"' % str(exported).lower())
        xml = '        <%s\n            %s' % (k, '\n            '.join(attrs))
        if filters:
            xml += '>\n            <intent-filter>\n'
            for f in filters:
                if f is None:
                    xml += '            </intent-filter>\n            <intent-filter>\n'
                elif isinstance(f, str):
                    xml += '                <data android:%s="%s" />\n' % tuple(f.split('=', 1))
                else:
                    for a in f:
                        tag = 'category' if '.category.' in a else 'action'
                        xml += '                <%s android:name="%s" />\n' % (tag, a)
            xml += '            </intent-filter>\n        </%s>\n' % k
        else:
            xml += ' />\n'
        parts[k].append(xml)
    perms = [p for p, rx in USES if re.search(rx, code)]
    perms += sorted(set(re.findall(r'(?:Manifest\.permission\.|"android\.permission\.)([A-Z_]+)', code)) - set(perms))
    if 'FOREGROUND_SERVICE' in perms:
        perms += ['FOREGROUND_SERVICE_MEDIA_PLAYBACK', 'FOREGROUND_SERVICE_DATA_SYNC']
    out = ('<?xml version="1.0" encoding="utf-8"?>\n'
           '<!-- written by build/manifest.py from the code; edit the script, not this file -->\n'
           '<manifest xmlns:android="http://schemas.android.com/apk/res/android"\n    package="%s"\n'
           '    android:versionCode="1"\n    android:versionName="1.0">\n\n'
           '    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="29" />\n\n' % PKG +
           ''.join('    <uses-permission android:name="android.permission.%s" />\n' % p for p in perms) +
           '\n    <application\n        android:name=".MyApplication"\n        android:icon="@mipmap/ic_launcher_lenovo"\n'
           '        android:label="@string/app_name"\n        android:theme="@style/AppTheme"\n'
           '        android:requestLegacyExternalStorage="true"\n        android:usesCleartextTraffic="true">\n' +
           ''.join(parts['activity'] + parts['service'] + parts['receiver']) + '    </application>\n</manifest>\n')
    open(os.path.join(BASE, 'src/main/AndroidManifest.xml'), 'w').write(out)
    print('manifest: %d activities, %d services, %d receivers, %d permissions' % (
        len(parts['activity']), len(parts['service']), len(parts['receiver']), len(perms)))


if __name__ == '__main__':
    main()
