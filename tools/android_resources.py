#!/usr/bin/env python3
"""Build step: unpacks the AARs' classes, links the resources with Debian's aapt2 and writes R.java for the app and
each library package, plus Robolectric's test_config.properties. Called by pom.xml: android_resources.py BUILD_DIR FRAMEWORK_APK"""
import os, re, subprocess, sys, zipfile

build, framework, aar_paths = sys.argv[1], sys.argv[2], sys.argv[3].split(os.pathsep)
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
main = os.path.join(base, 'src', 'main')
aars_dir, res_out = os.path.join(build, 'aars'), os.path.join(build, 'android-res')
classes_out, gen = os.path.join(build, 'aar-classes'), os.path.join(build, 'generated-sources', 'r')
os.makedirs(res_out, exist_ok=True)
# libraries that others build on come first, so that the later ones overlay them
FIRST = ['core', 'lifecycle', 'savedstate', 'customview', 'vectordrawable', 'activity', 'fragment', 'appcompat-resources',
         'appcompat', 'drawerlayout', 'cardview', 'coordinatorlayout', 'recyclerview', 'transition', 'viewpager2',
         'constraintlayout', 'material']

def rank(name):
    return next((i for i, p in enumerate(FIRST) if name.startswith(p)), len(FIRST) - 1), name

def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(' '.join(cmd[:3]) + ' failed:\n' + r.stdout + r.stderr)

for a in aar_paths:
    target = os.path.join(aars_dir, os.path.basename(os.path.dirname(os.path.dirname(a))))
    if not os.path.isdir(target):
        zipfile.ZipFile(a).extractall(target)
aars = sorted((d for d in os.listdir(aars_dir) if os.path.isdir(os.path.join(aars_dir, d))), key=rank)
stamp = os.path.join(classes_out, '.done')
if not os.path.exists(stamp):
    for d in aars:
        root = os.path.join(aars_dir, d)
        jars = [os.path.join(root, 'classes.jar')] + [os.path.join(root, 'libs', j) for j in
                                                      (os.listdir(os.path.join(root, 'libs')) if os.path.isdir(os.path.join(root, 'libs')) else [])]
        for j in jars:
            if os.path.exists(j):
                zipfile.ZipFile(j).extractall(classes_out)
    open(stamp, 'w').close()

libs, packages = [], {}
for d in aars:
    root = os.path.join(aars_dir, d)
    res, zipped = os.path.join(root, 'res'), os.path.join(res_out, d + '.zip')
    if os.path.isdir(res) and os.listdir(res):
        if not os.path.exists(zipped):
            run('aapt2', 'compile', '--dir', res, '-o', zipped)
        libs.append(zipped)
    manifest = os.path.join(root, 'AndroidManifest.xml')
    if os.path.exists(os.path.join(root, 'R.txt')) and os.path.exists(manifest):
        packages[re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)] = os.path.join(root, 'R.txt')

app_zip, apk, symbols = os.path.join(res_out, 'app.zip'), os.path.join(build, 'resources.ap_'), os.path.join(build, 'R.txt')
run('aapt2', 'compile', '--dir', os.path.join(main, 'res'), '-o', app_zip)
link = ['aapt2', 'link', '-o', apk, '-I', framework, '--manifest', os.path.join(main, 'AndroidManifest.xml'),
        '--auto-add-overlay', '--no-version-vectors', '--output-text-symbols', symbols]
for z in libs + [app_zip]:
    link += ['-R', z]
if os.path.isdir(os.path.join(main, 'assets')):
    link += ['-A', os.path.join(main, 'assets')]
run(*link)
# Robolectric reads a zip entry name as UTF-8 only when the entry's flag bit 11 is set, which aapt2 leaves unset:
# rewrite the file with zipfile, which sets it for non-ASCII names (the assets' Chinese file names).
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for i, data in entries:
        if not i.flag_bits & 0x800:
            i.filename = i.filename.encode('cp437').decode('utf-8')
        z.writestr(i, data)

values = {}
for line in open(symbols, encoding='utf-8'):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    values[(rtype, name)] = (kind, value)

def write_r(package, keys):
    kinds = {}
    for rtype, name in keys:
        if (rtype, name) in values:
            kinds.setdefault(rtype, []).append(name)
    out = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(kinds):
        out.append('    public static final class %s {' % rtype)
        for name in kinds[rtype]:
            kind, value = values[(rtype, name)]
            out.append('        public static final %s %s = %s;' % (kind, name, value))
        out.append('    }')
    out.append('}')
    path = os.path.join(gen, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    text = '\n'.join(out) + '\n'
    if not os.path.exists(path) or open(path, encoding='utf-8').read() != text:
        open(path, 'w', encoding='utf-8').write(text)

write_r('com.lanvilio.app', list(values))
for package, rtxt in packages.items():
    write_r(package, [tuple(l.split(' ', 3)[1:3]) for l in open(rtxt, encoding='utf-8') if l.strip()])

config = os.path.join(build, 'android-test-config', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
open(os.path.join(config, 'test_config.properties'), 'w').write(
    'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.lanvilio.app\n'
    % (os.path.join(main, 'AndroidManifest.xml'), apk, os.path.join(main, 'assets')))
