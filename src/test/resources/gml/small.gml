# three nodes, two edges, a group
Creator "test"
graph
[
  hierarchic 1
  defaultnodesize "fixed"
  node
  [
    id 1
    label "a"
    graphics
    [
      x 10.0
      y 20.0
      w 40.0
      h 30.0
      type "ellipse"
      fill "#FF0000"
      outline "#0000FF"
    ]
  ]
  node
  [
    id 2
    label "b"
    gid 9
    graphics
    [
      x 200
      y 20
      type "diamond"
    ]
  ]
  node
  [
    id 9
    label "group"
    isGroup 1
    graphics
    [
      x 150
      y 0
      w 120
      h 100
    ]
  ]
  edge
  [
    source 1
    target 2
    label "e1"
    graphics
    [
      width 2
      style "dashed"
      sourceArrow "diamond"
      targetArrow "delta"
      Line
      [
        point [ x 30.0 y 35.0 ]
        point [ x 30.0 y 100.0 ]
        point [ x 220.0 y 100.0 ]
        point [ x 220.0 y 35.0 ]
      ]
    ]
  ]
  edge
  [
    source 2
    target 1
  ]
]
