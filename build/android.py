#!/usr/bin/env python3
"""Does what the Android Gradle plugin would do for this Maven build.

1. Unpacks every AAR that Maven resolved (target/aars.txt): its classes.jar and libs/*.jar go
   into target/classes, its res/ is patched once so that Debian's aapt (v1) reads it.
2. Runs aapt over src/main/res and the libraries' res: R.java for the app package, a thin R for
   each library package (its fields resolve through the app's R), and the resource apk.
3. Writes com/android/tools/test_config.properties so that Robolectric finds the apk, the
   manifest and the package.

Usage: android.py BASEDIR TARGETDIR PACKAGE
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
STAMP = ".unpacked-2"


def aar_paths(target):
    paths = []
    for line in open(os.path.join(target, "aars.txt"), encoding="utf-8"):
        m = re.search(r"(/\S+\.aar)", line)
        if m:
            paths.append(m.group(1))
    return sorted(set(paths))


def patch_values(text):
    text = re.sub(r"<id\s+name=", "<item type=\"id\" name=", text)
    text = re.sub(r"(<item type=\"id\" name=\"[^\"]*\")\s*/>", r"\1/>", text)
    # inside styleables, framework attrs may not be re-declared with a format
    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"<attr\s+name=\"(android:[^\"]+)\"\s+format=\"[^\"]*\"", r'<attr name="\1"', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


NEW_ATTRS = ("lStar",)


def patch_res(res):
    """Rewrites the AGP-era resources that aapt v1 rejects."""
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                text = open(os.path.join(root, f), encoding="utf-8").read()
                for name, value in re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text):
                    macros[name] = value.strip()
    for d in list(os.listdir(res)):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            orig = text
            text = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda mm: macros.get(mm.group(1), mm.group(0)), text)
            if os.path.basename(root).startswith("values"):
                text = patch_values(text)
            for attr in NEW_ATTRS:
                text = text.replace("<attr name=\"android:%s\"" % attr, "<attr name=\"android_%s\"" % attr)
                text = re.sub(r"\s+android:%s=\"[^\"]*\"" % attr, "", text)
            if text != orig:
                open(path, "w", encoding="utf-8").write(text)


def unpack(target):
    aars_dir = os.path.join(target, "aars")
    classes = os.path.join(target, "classes")
    os.makedirs(aars_dir, exist_ok=True)
    os.makedirs(classes, exist_ok=True)
    wanted = {}
    for path in aar_paths(target):
        parts = path.split("/")
        wanted[parts[-4] + "." + parts[-1][:-4]] = path
    for name in os.listdir(aars_dir):
        if name not in wanted:
            shutil.rmtree(os.path.join(aars_dir, name))
    libs = []
    for name, path in sorted(wanted.items()):
        out = os.path.join(aars_dir, name)
        if not os.path.exists(os.path.join(out, STAMP)):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(path) as z:
                z.extractall(out)
            if os.path.isdir(os.path.join(out, "res")):
                patch_res(os.path.join(out, "res"))
            open(os.path.join(out, STAMP), "w").close()
        # the classes go where kotlinc, javac and surefire look; a stamp there tells they are in
        stamp = os.path.join(classes, ".aars", name)
        if not os.path.exists(stamp):
            jars = [os.path.join(out, "classes.jar")]
            if os.path.isdir(os.path.join(out, "libs")):
                jars += [os.path.join(out, "libs", j) for j in os.listdir(os.path.join(out, "libs")) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            if not member.startswith("META-INF/") or member.endswith(".kotlin_module"):
                                z.extract(member, classes)
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            open(stamp, "w").close()
        libs.append(out)
    return libs


def manifest_package(aar_dir):
    text = open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r"package=\"([^\"]+)\"", text).group(1)


def compat_ids(libs, target):
    """Layouts built by AGP may use @id/x before the @+id/x line; declare every id once."""
    ids = set()
    for lib in libs:
        for root, _, files in os.walk(os.path.join(lib, "res")):
            for f in files:
                if f.endswith(".xml"):
                    ids.update(re.findall(r"@\+id/([A-Za-z0-9_]+)", open(os.path.join(root, f), encoding="utf-8").read()))
    values = os.path.join(target, "android", "compat", "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "compat.xml"), "w", encoding="utf-8") as out:
        out.write("<resources>\n")
        for i in sorted(ids):
            out.write('  <item type="id" name="%s"/>\n' % i)
        out.write("  <attr name=\"android_lStar\" format=\"float\"/>\n")
        out.write("</resources>\n")
    return os.path.join(target, "android", "compat")


def library_r(r_java, package, out_root):
    """A library's R whose nested classes extend the app's, so library bytecode resolves its fields."""
    app_r = open(r_java, encoding="utf-8").read()
    types = re.findall(r"public static (?:final )?class (\w+) \{", app_r)
    app_package = re.search(r"^package ([\w.]+);", app_r, re.M).group(1)
    d = os.path.join(out_root, *package.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as out:
        out.write("package %s;\n\npublic final class R {\n" % package)
        for t in types:
            out.write("    public static class %s extends %s.R.%s {}\n" % (t, app_package, t))
        out.write("}\n")


def main():
    basedir, target, package = sys.argv[1:4]
    libs = unpack(target)
    android = os.path.join(target, "android")
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    compat = compat_ids(libs, target)
    res_dirs = [os.path.join(basedir, "src", "main", "res")]
    res_dirs += [os.path.join(lib, "res") for lib in libs if os.path.isdir(os.path.join(lib, "res"))]
    res_dirs.append(compat)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(basedir, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "--custom-package", package,
           "-J", gen, "-F", os.path.join(android, "resources.ap_")]
    for r in res_dirs:
        cmd += ["-S", r]
    subprocess.run(cmd, check=True)
    r_java = os.path.join(gen, *package.split("."), "R.java")
    text = open(r_java, encoding="utf-8").read()
    open(r_java, "w", encoding="utf-8").write(text.replace("public static final class", "public static class"))
    packages = set()
    for lib in libs:
        r_txt = os.path.join(lib, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            packages.add(manifest_package(lib))
    packages.update(["org.geometerplus.zlibrary.ui.android", "org.fbreader.common"])
    packages.discard(package)
    for p in sorted(packages):
        library_r(r_java, p, gen)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
        out.write("android_resource_apk=%s\n" % os.path.join(android, "resources.ap_"))
        out.write("android_merged_manifest=%s\n" % os.path.join(basedir, "src", "main", "AndroidManifest.xml"))
        out.write("android_custom_package=%s\n" % package)


if __name__ == "__main__":
    main()
