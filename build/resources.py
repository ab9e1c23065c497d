#!/usr/bin/env python3
"""Packages the app's Android resources with Debian's aapt (v1) for the Maven build.

Usage: resources.py <target dir> <framework-res.apk> <android-all jar>

Unpacks every AAR of target/aars.txt (classes into target/classes), packages src/main/res with the
libraries' resources into target/resources.ap_, keeps the ids of the committed R classes
(com/torveno/R.java, androidx/recyclerview/R.java), writes the R classes of the other library
packages into target/generated-sources/r and Robolectric's test_config.properties.
"""
import os
import re
import shutil
import struct
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

TARGET, FRAMEWORK_RES, ANDROID_ALL = sys.argv[1:4]
BASEDIR = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAIN = os.path.join(BASEDIR, "src", "main")
COMMITTED_R = {
    "com.torveno": os.path.join(MAIN, "java", "com", "torveno", "R.java"),
    "androidx.recyclerview": os.path.join(MAIN, "java", "androidx", "recyclerview", "R.java"),
}
ATTR_TYPE, ATTR_PINNED_TYPE = 0x04, 0x01  # aapt v1 needs attr as the first type


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit(f"{cmd[0]} failed:\n{result.stdout}{result.stderr}")
    return result.stdout


# ---------------------------------------------------------------- AARs

def unpack_aars():
    aars = [p for p in open(os.path.join(TARGET, "aars.txt")).read().strip().split(os.pathsep) if p]
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in aars:
        out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        if not os.path.exists(os.path.join(out, ".done")):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libdir = os.path.join(out, "libs")
            if os.path.isdir(libdir):
                jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith(".jar")]
            for jar in filter(os.path.exists, jars):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        keep = name.endswith(".kotlin_module") or not name.startswith("META-INF/")
                        if keep and not name.endswith("/") and not name.endswith("module-info.class"):
                            z.extract(name, classes)
            if os.path.isdir(os.path.join(out, "res")):
                rewrite_for_aapt1(os.path.join(out, "res"))
            open(os.path.join(out, ".done"), "w").close()
        package = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")
        pom = aar[:-4] + ".pom"
        libs.append({"dir": out, "package": package, "key": artifact_key(pom), "deps": pom_deps(pom)})
    return order_dependents_first(libs)


def artifact_key(pom):
    root = ET.parse(pom).getroot()
    ns = {"m": "http://maven.apache.org/POM/4.0.0"}
    group = root.findtext("m:groupId", namespaces=ns) or root.findtext("m:parent/m:groupId", namespaces=ns)
    return f"{group}:{root.findtext('m:artifactId', namespaces=ns)}"


def pom_deps(pom):
    ns = {"m": "http://maven.apache.org/POM/4.0.0"}
    root = ET.parse(pom).getroot()
    return {f"{d.findtext('m:groupId', namespaces=ns)}:{d.findtext('m:artifactId', namespaces=ns)}"
            for d in root.findall("m:dependencies/m:dependency", ns)}


def order_dependents_first(libs):
    by_key = {lib["key"]: lib for lib in libs}
    done, order = set(), []

    def visit(lib):
        if lib["key"] in done:
            return
        done.add(lib["key"])
        for dep in sorted(lib["deps"]):
            if dep in by_key:
                visit(by_key[dep])
        order.append(lib)

    for lib in libs:
        visit(lib)
    return list(reversed(order))


def rewrite_for_aapt1(res):
    """Rewrites aapt2-only syntax of a library's resources into aapt v1's, with the same meaning."""
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            text = original = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe_styleable, text,
                              flags=re.S)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            if text != original:
                open(path, "w", encoding="utf-8").write(text)


def dedupe_styleable(match):
    seen = set()

    def attr(m):
        name = m.group(1)
        if name.startswith("android:"):
            if name in seen:
                return ""
            seen.add(name)
            return re.sub(r'\s+format="[^"]*"', "", m.group(0))
        return m.group(0)

    return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?/>', attr, match.group(0))


# ---------------------------------------------------------------- committed ids

def read_r_java(path):
    fields, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9A-Fa-f]+);", line)
        if m and kind != "styleable":
            fields[(kind, m.group(1))] = int(m.group(2), 16)
    return fields


def resource_names(res_dirs):
    """Real names (with their dots) of the resources in res_dirs, by type."""
    names = {}
    value_types = {"string-array": "array", "integer-array": "array", "declare-styleable": None,
                   "eat-comment": None, "skip": None, "public": None}
    for res in res_dirs:
        for folder in os.listdir(res):
            kind = folder.split("-")[0]
            for name in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, name)
                if kind != "values":
                    names.setdefault(kind, set()).add(name.split(".")[0])
                if name.endswith(".xml"):
                    text = open(path, encoding="utf-8").read()
                    names.setdefault("id", set()).update(re.findall(r'"@\+id/([\w.]+)"', text))
                    if kind == "values":
                        for el in ET.fromstring(text).iter():
                            t = el.get("type") if el.tag == "item" else value_types.get(el.tag, el.tag)
                            if t and el.get("name") and (el.tag != "attr" or ":" not in el.get("name")):
                                names.setdefault(t, set()).add(el.get("name"))
    return names


def write_public_xml(app_res, res_dirs):
    names = resource_names(res_dirs)
    lines, missing = [], []
    for path in COMMITTED_R.values():
        for (kind, field), value in sorted(read_r_java(path).items()):
            real = [n for n in names.get(kind, ()) if n.replace(".", "_") == field]
            if not real:
                missing.append(f"{kind}/{field}")
                continue
            if kind == "attr":
                value = swap_type(value)
            if kind == "id":
                lines.append(f'  <item type="id" name="{real[0]}"/>')
            lines.append(f'  <public type="{kind}" name="{real[0]}" id="0x{value:08x}"/>')
    if missing:
        print("committed R names without a resource: " + ", ".join(missing))
    os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
    with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "\n".join(sorted(set(lines), key=lines.index)) + "\n</resources>\n")


# ---------------------------------------------------------------- type swap in the binary output

def swap_type(value):
    if value >> 24 != 0x7F:
        return value
    kind = (value >> 16) & 0xFF
    if kind in (ATTR_TYPE, ATTR_PINNED_TYPE):
        kind = ATTR_TYPE + ATTR_PINNED_TYPE - kind
    return (value & 0xFF00FFFF) | (kind << 16)


REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)


def swap_value(buf, pos):
    """pos: a Res_value (size, res0, dataType, data)."""
    if buf[pos + 3] in REFERENCE_TYPES:
        struct.pack_into("<I", buf, pos + 4, swap_type(struct.unpack_from("<I", buf, pos + 4)[0]))


def swap_u32(buf, pos):
    struct.pack_into("<I", buf, pos, swap_type(struct.unpack_from("<I", buf, pos)[0]))


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield kind, start, header, size
        start += size


def swap_table(data):
    buf = bytearray(data)
    _, header, size = struct.unpack_from("<HHI", buf, 0)
    for kind, pos, hsize, csize in chunks(buf, header, size):
        if kind != 0x0200:
            continue
        type_strings = pos + struct.unpack_from("<I", buf, pos + 268)[0]
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        first, fourth = offsets + 4 * (ATTR_PINNED_TYPE - 1), offsets + 4 * (ATTR_TYPE - 1)
        buf[first:first + 4], buf[fourth:fourth + 4] = buf[fourth:fourth + 4], buf[first:first + 4]
        for ckind, cpos, chsize, ccsize in chunks(buf, pos + hsize, pos + csize):
            if ckind in (0x0201, 0x0202):
                t = buf[cpos + 8]
                if t in (ATTR_TYPE, ATTR_PINNED_TYPE):
                    buf[cpos + 8] = ATTR_TYPE + ATTR_PINNED_TYPE - t
            if ckind != 0x0201:
                continue
            count, entries = struct.unpack_from("<II", buf, cpos + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, cpos + chsize + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = cpos + entries + offset
                esize, flags = struct.unpack_from("<HH", buf, entry)
                if flags & 0x0001:
                    swap_u32(buf, entry + 8)
                    maps = struct.unpack_from("<I", buf, entry + 12)[0]
                    for m in range(maps):
                        swap_u32(buf, entry + esize + 12 * m)
                        swap_value(buf, entry + esize + 12 * m + 4)
                else:
                    swap_value(buf, entry + esize)
    return bytes(buf)


def swap_xml(data):
    buf = bytearray(data)
    _, header, size = struct.unpack_from("<HHI", buf, 0)
    for kind, pos, hsize, csize in chunks(buf, header, size):
        if kind == 0x0180:
            for p in range(pos + hsize, pos + csize, 4):
                swap_u32(buf, p)
        elif kind == 0x0102:
            ext = pos + hsize
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for a in range(count):
                swap_value(buf, ext + start + attr_size * a + 12)
        elif kind == 0x0104:
            swap_value(buf, pos + hsize + 4)
    return bytes(buf)


def swap_package(apk):
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(tmp, "w") as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == "resources.arsc":
                data = swap_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = swap_xml(data)
            dst.writestr(info, data)
    os.replace(tmp, apk)


# ---------------------------------------------------------------- R classes

def table_ids(apk):
    ids = {}
    for m in re.finditer(r"spec resource 0x([0-9a-f]+) [\w.]+:(\w+)/([^:\s]+)", run("aapt", "dump", "resources", apk)):
        ids[(m.group(2), m.group(3).replace(".", "_"))] = int(m.group(1), 16)
    return ids


def check_committed(ids):
    wrong = []
    for path in COMMITTED_R.values():
        for key, value in read_r_java(path).items():
            if key in ids and ids[key] != value:
                wrong.append(f"{key[0]}/{key[1]}: 0x{ids[key]:08x}, committed 0x{value:08x}")
    if wrong:
        sys.exit("resource ids differ from the committed R classes:\n" + "\n".join(wrong))


def write_library_r(libs, ids, out):
    fields = {}
    for lib in libs:
        if lib["package"] in COMMITTED_R or not os.path.exists(os.path.join(lib["dir"], "R.txt")):
            continue
        merged = fields.setdefault(lib["package"], {})
        styleables, children = {}, {}
        for line in open(os.path.join(lib["dir"], "R.txt"), encoding="utf-8"):
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            _, kind, name, value = parts
            if kind != "styleable":
                # R.txt can name resources of older library versions that the build no longer has.
                if (kind, name) in ids:
                    merged.setdefault(kind, {})[name] = ids[(kind, name)]
            elif parts[0] == "int[]":
                styleables[name] = re.findall(r"0x[0-9a-fA-F]+", value)
            else:
                children[name] = int(value)
        for name, values in styleables.items():
            attrs = [None] * len(values)
            for child, index in children.items():
                owner = max((s for s in styleables if child.startswith(s + "_")), key=len, default=None)
                if owner == name:
                    attr = child[len(name) + 1:]
                    value = int(values[index], 16) if attr.startswith("android_") else ids.get(("attr", attr))
                    attrs[index] = (value, attr)
            order = sorted(a for a in attrs if a and a[0] is not None)
            merged.setdefault("styleable", {})[name] = [v for v, _ in order]
            for i, (_, attr) in enumerate(order):
                merged["styleable"][f"{name}_{attr}"] = i
    for package, kinds in fields.items():
        folder = os.path.join(out, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        lines = [f"package {package};", "", "public final class R {"]
        for kind, entries in sorted(kinds.items()):
            lines.append(f"    public static final class {kind} {{")
            for name, value in sorted(entries.items()):
                if isinstance(value, list):
                    lines.append(f"        public static final int[] {name} = {{ "
                                 + ", ".join(f"0x{v:08x}" for v in value) + " };")
                else:
                    lines.append(f"        public static final int {name} = 0x{value:x};")
            lines.append("    }")
        lines.append("}")
        open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write("\n".join(lines) + "\n")


# ---------------------------------------------------------------- main

def main():
    libs = unpack_aars()
    app_res = os.path.join(TARGET, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(MAIN, "res"), app_res)
    lib_res = [os.path.join(lib["dir"], "res") for lib in libs if os.path.isdir(os.path.join(lib["dir"], "res"))]
    write_public_xml(app_res, [app_res] + lib_res)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-I", FRAMEWORK_RES, "-S", app_res]
    for res in lib_res:
        cmd += ["-S", res]
    run(*cmd, "-F", apk)
    swap_package(apk)
    ids = table_ids(apk)
    check_committed(ids)
    generated = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    write_library_r(libs, ids, generated)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={os.path.join(MAIN, 'AndroidManifest.xml')}\n"
                f"android_resource_apk={apk}\n"
                "android_custom_package=com.torveno\n")


main()
