#!/usr/bin/env python3
"""Lays out what javac, kotlinc and Robolectric read; run by Maven at generate-sources.

usage: prepare.py BUILD_DIR [EXTRA_PATHS]
- BUILD_DIR/classes: each AAR's classes.jar (unpacked to BUILD_DIR/aar by Maven) unpacked here.
- BUILD_DIR/src: src/main/java and stubs/java, less the paths in build/not-yet-built.txt
  (EXTRA_PATHS, comma-separated, brings some of them in), plus the R.java files that aapt writes;
  BUILD_DIR/test-src: src/test/java, less the same paths.
- BUILD_DIR/resources.ap_ and generated-test-resources/com/android/tools/test_config.properties:
  the resource package that Robolectric loads.
- BUILD_DIR/native/lib<name>.so: each folder of src/main/c and stubs/native built by gcc.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_aars(build):
    """Unpacks each AAR that Maven copied to BUILD_DIR/aar into a folder of its own, and its
    classes.jar into BUILD_DIR/classes, where javac, kotlinc and the tests find it."""
    aar_root = os.path.join(build, 'aar')
    classes = os.path.join(build, 'classes')
    os.makedirs(classes, exist_ok=True)
    for name in sorted(os.listdir(aar_root)) if os.path.isdir(aar_root) else []:
        if not name.endswith('.aar'):
            continue
        d = os.path.join(aar_root, name[:-4])
        if os.path.isdir(d):
            continue
        with zipfile.ZipFile(os.path.join(aar_root, name)) as z:
            z.extractall(d)
        # this aapt reads ids only as <item type="id">
        for values in glob.glob(os.path.join(d, 'res', 'values*', '*.xml')):
            text = open(values, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                open(values, 'w', encoding='utf-8').write(fixed)
        jar = os.path.join(d, 'classes.jar')
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])


def not_yet_built(extra):
    path = os.path.join(ROOT, 'build', 'not-yet-built.txt')
    out = []
    for line in open(path, encoding='utf-8'):
        line = line.split('#', 1)[0].strip()
        if line:
            out.append(line)
    brought = [e.strip() for e in extra.split(',') if e.strip()]
    return out, brought


def mirror_sources(build, extra, src, tops):
    excluded, brought = not_yet_built(extra)
    if os.path.isdir(src):
        shutil.rmtree(src)
    for top in tops:
        for d, _, files in os.walk(top):
            for f in files:
                if not f.endswith(('.java', '.kt')):
                    continue
                rel = os.path.relpath(os.path.join(d, f), top).replace(os.sep, '/')
                if any(rel.startswith(p) for p in excluded) and not any(rel.startswith(b) for b in brought):
                    continue
                dst = os.path.join(src, rel)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                shutil.copy2(os.path.join(d, f), dst)
    return src


def link_resources(build, src):
    aar_root = os.path.join(build, 'aar')
    res_dirs, packages = [], []
    java = os.path.join(ROOT, 'src', 'main', 'java')
    for name in sorted(os.listdir(aar_root)) if os.path.isdir(aar_root) else []:
        if name.endswith('.aar'):
            continue
        manifest = os.path.join(aar_root, name, 'AndroidManifest.xml')
        if os.path.isdir(os.path.join(aar_root, name, 'res')):
            res_dirs.append(os.path.join(aar_root, name, 'res'))
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
            # the first commit's own R.java files stand for their packages
            if m and not os.path.exists(os.path.join(java, m.group(1).replace('.', '/'), 'R.java')):
                packages.append(m.group(1))
    # packages of the app's own code that read the app's resources through an R of their own
    packages += ['com.zenvitec.video', 'com.zenvitec.lib.dialog', 'com.zenvitec.lib.commonui']
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(build, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-J', src, '-F', apk, '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    props = os.path.join(build, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_assets=%s\n' % (assets if os.path.isdir(assets) else os.path.join(build, 'no-assets')))
        f.write('android_custom_package=com.zenvitec.noteanytime\n')


def build_native(build):
    out = os.path.join(build, 'native')
    os.makedirs(out, exist_ok=True)
    home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    for top in (os.path.join(ROOT, 'src', 'main', 'c'), os.path.join(ROOT, 'stubs', 'native')):
        for name in sorted(os.listdir(top)) if os.path.isdir(top) else []:
            d = os.path.join(top, name)
            sources = sorted(os.path.join(d, f) for f in os.listdir(d) if f.endswith('.c'))
            if not sources:
                continue
            ldflags = os.path.join(d, 'LDFLAGS')
            libs = open(ldflags).read().split() if os.path.exists(ldflags) else []
            subprocess.run(['gcc', '-shared', '-fPIC', '-O2', '-I' + os.path.join(home, 'include'),
                            '-I' + os.path.join(home, 'include', 'linux')] + sources + libs +
                           ['-o', os.path.join(out, 'lib%s.so' % name)], check=True)


def main():
    build = os.path.abspath(sys.argv[1])
    extra = sys.argv[2] if len(sys.argv) > 2 else ''
    unpack_aars(build)
    src = mirror_sources(build, extra, os.path.join(build, 'src'),
                         [os.path.join(ROOT, 'src', 'main', 'java'), os.path.join(ROOT, 'stubs', 'java')])
    # the tests of a file not yet in the build wait with it
    mirror_sources(build, extra, os.path.join(build, 'test-src'), [os.path.join(ROOT, 'src', 'test', 'java')])
    link_resources(build, src)
    build_native(build)


if __name__ == '__main__':
    main()
