#!/usr/bin/env python3
"""Writes the preset packages src/main/assets/pkg/*.mmsprd and pkg/liberame.mp3.

The presets are the plainest working packages: unencrypted zips with an MMSManifest.xml and
placeholder entries (a PMD model with no vertices, a VMD motion with no frames, a few frames of
silent MP3 and, in mms200015, a project). Fixed timestamps and order make the output the same on
every run:  python3 tools/make-presets.py
"""
import os
import struct
import zipfile

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "pkg")


def pmd(name, product_id):
    comment = ("placeholder model productId=%s" % product_id).encode("ascii")
    header = b"Pmd" + struct.pack("<f", 1.0) + name.encode("ascii").ljust(20, b"\0") + comment.ljust(256, b"\0")
    # vertices, faces, materials (uint32); bones, IK chains, morphs (uint16); morph, bone-group
    # display lists (uint8) and bone displays (uint32): all empty
    return header + struct.pack("<IIIHHHBBI", 0, 0, 0, 0, 0, 0, 0, 0, 0)


def vmd(model):
    # version string, model name, then empty bone, morph, camera and light frame lists
    return b"Vocaloid Motion Data 0002".ljust(30, b"\0") + model.encode("ascii").ljust(20, b"\0") + struct.pack("<IIII", 0, 0, 0, 0)


def mp3():
    # MPEG-1 layer III, 32 kbit/s, 32 kHz, mono: 144-byte frames of silence
    return (b"\xff\xfb\x18\xc0" + b"\0" * 140) * 8


def manifest(serial, name, files):
    lines = ['<?xml version="1.0" encoding="UTF-8"?>',
             '<manifest version="1.0" serialNo="%d">' % serial,
             '  <product language="default" name="%s" developerName="Sample" description="Preset package">' % name]
    for path, ftype, fname in files:
        lines.append('    <file path="%s" type="%s" name="%s" description=""/>' % (path, ftype, fname))
    lines += ['  </product>', '</manifest>', '']
    return "\n".join(lines).encode("utf-8")


def write(path, entries):
    with zipfile.ZipFile(path, "w", zipfile.ZIP_STORED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, date_time=(1980, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_STORED
            info.external_attr = 0o644 << 16
            z.writestr(info, data)


def simple(pid, serial, label):
    files = [("model/%s.pmd" % pid, "model", label + " model"),
             ("motion/%s.vmd" % pid, "motion", label + " motion")]
    entries = [("MMSManifest.xml", manifest(serial, label, files)),
               (files[0][0], pmd(label, pid)),
               (files[1][0], vmd(label))]
    write(os.path.join(OUT, "%s.%d.mmsprd" % (pid, serial)), entries)


def main():
    os.makedirs(OUT, exist_ok=True)
    simple("mms200002", 1, "Sample 2")
    simple("mms200004", 1, "Sample 4")
    simple("mms200005", 1, "Sample 5")
    simple("mms200016", 2, "Sample 16")
    base = "content://info.alvorio.mms.storage/archive/mms200015/"
    project = ('{"modelMotionList":[{"location":{"z":0,"y":0,"x":0},"modelUri":"%smodel/lyra.pmd",'
               '"motionUri":"%sDANCE/Lyra_DANCE.vmd"}],'
               '"directionalLightColor":{"blue":0.6,"green":0.6,"alpha":1,"red":0.6},'
               '"ambientLightColor":{"blue":0.7,"green":0.7,"alpha":1,"red":0.7},'
               '"musicUri":"%sDANCE/Lyra_DANCE.mp3"}' % (base, base, base)).encode("utf-8")
    files = [("model/lyra.pmd", "model", "Sample 15 model"),
             ("DANCE/Lyra_DANCE.vmd", "motion", "Sample 15 dance"),
             ("DANCE/Lyra_DANCE.mp3", "music", "Sample 15 music"),
             ("DANCE/Lyra_DANCE.mmsconfig", "mmsconfig", "Sample 15 project")]
    write(os.path.join(OUT, "mms200015.5.mmsprd"), [
        ("MMSManifest.xml", manifest(5, "Sample 15", files)),
        (files[0][0], pmd("Sample 15", "mms200015")),
        (files[1][0], vmd("Sample 15")),
        (files[2][0], mp3()),
        (files[3][0], project)])
    with open(os.path.join(OUT, "liberame.mp3"), "wb") as f:
        f.write(mp3())


if __name__ == "__main__":
    main()
