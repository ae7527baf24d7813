#!/usr/bin/env python3
"""Does the Android Gradle plugin's part for the Maven build: unpacks the AARs that
dependency:copy fetched, puts their classes on the class path, compiles the app's and the
libraries' resources with Debian's aapt into R classes and a resource apk, and tells Robolectric
where the manifest and the apk are.

Usage: android_resources.py <build dir> <petram host>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
build, host = os.path.abspath(sys.argv[1]), sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aars, classes = os.path.join(build, "aar"), os.path.join(build, "classes")
gen = os.path.join(build, "generated", "r")


def unpack():
    """Each AAR into aar/<name>/, its jars into classes/, with aapt v1's three fixes on its res."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(build, "aars", "*.aar"))):
        out = os.path.join(aars, os.path.basename(aar)[:-4])
        libs.append(out)
        if os.path.isdir(out):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
        for xml in glob.glob(os.path.join(out, "res", "**", "*.xml"), recursive=True):
            with open(xml, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'(<attr[^>]*name="android:[^"]+")\s+format="[^"]+"', r"\1", fixed)
            fixed = re.sub(r'(<attr)\s+format="[^"]+"(\s+name="android:[^"]+")', r"\1\2", fixed)
            if "/layout" in xml:
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                with open(xml, "w", encoding="utf-8") as f:
                    f.write(fixed)
    return libs


def symbols(path):
    table = {}
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            parts = line.split(" ", 3)
            if len(parts) == 4:
                table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def library_r(libs, app):
    """R classes of the libraries' own packages, with the app's final ids (as Gradle does)."""
    packages = {}
    for lib in libs:
        manifest = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if package != "com.dorvetor.petram":
            packages.setdefault(package, set()).update(symbols(os.path.join(lib, "R.txt")))
    for package, names in packages.items():
        body = {}
        for kind, name in sorted(names):
            if (kind, name) in app:
                java_type, value = app[(kind, name)]
                value = value.replace("{", "{ ").replace("}", " }") if java_type == "int[]" else value
                body.setdefault(kind, []).append("        public static %s %s = %s;" % (java_type, name, value))
        folder = os.path.join(gen, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind, lines in body.items():
                f.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(lines)))
            f.write("}\n")


def main():
    os.makedirs(classes, exist_ok=True)
    libs = unpack()
    manifest = os.path.join(build, "AndroidManifest.xml")
    with open(os.path.join(root, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
        text = f.read().replace("${petram.host}", host)
    with open(manifest, "w", encoding="utf-8") as f:
        f.write(text)
    # Forward "@id/x" references in library layouts need every id declared up front.
    ids = os.path.join(build, "ids-res", "values")
    os.makedirs(ids, exist_ok=True)
    names = sorted({n for lib in libs for (k, n) in symbols(os.path.join(lib, "R.txt")) if k == "id"})
    with open(os.path.join(ids, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % n for n in names))
    res = [os.path.join(root, "src", "main", "res"), os.path.join(root, "stubs", "res"), os.path.dirname(ids)]
    res += [os.path.join(lib, "res") for lib in libs]
    assets = [os.path.join(lib, "assets") for lib in libs]
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
               "-J", gen, "--output-text-symbols", build, "-F", os.path.join(build, "resources.apk")]
    for folder in res:
        if os.path.isdir(folder):
            command += ["-S", folder]
    for folder in assets:
        if os.path.isdir(folder):
            command += ["-A", folder]
    subprocess.run(command, check=True)
    library_r(libs, symbols(os.path.join(build, "R.txt")))
    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dorvetor.petram\n"
                % (manifest, os.path.join(build, "resources.apk")))


main()
